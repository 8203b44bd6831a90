/*
 * Runs one streaming recognition exchange for a player. It opens a socket client, forwards audio
 * chunks to it and sends recognized text back to the player as partial packets, and a final packet
 * ends the session. All socket work runs on one single-threaded executor: the connect task runs
 * first and blocks until the socket opens or closes, and audio tasks submitted by feed run after
 * it in order. close is the single exit path, reached on a final result, an error, a failed
 * connect or from the manager, and its body runs once.
 */
package club.melvorio.mc.mamizou.voice;

import club.melvorio.mc.mamizou.network.packet.VoiceStreamPartialPacket;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.util.Log;
import club.melvorio.mc.mamizou.voice.volc.AsrWsClient;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class VolcAsrStreamSession {
    private final UUID playerId;
    private final ServerPlayer player;
    private final String npcId;
    private final String sessionId;
    private final ApiConfigStorage.ApiConfig cfg;
    /**
     * One thread per session; the order of connect, audio and close tasks depends on this.
     */
    private final ExecutorService exec;
    /**
     * Written and read only by tasks on the executor thread.
     */
    private AsrWsClient ws;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    // Completes when the socket opens or closes; audio queued behind the connect waits for it.
    private final CompletableFuture<Void> opened = new CompletableFuture<>();

    public VolcAsrStreamSession(ServerPlayer player, String npcId, String sessionId, ApiConfigStorage.ApiConfig cfg) {
        this.playerId = player.getUUID();
        this.player = player;
        this.npcId = npcId;
        this.sessionId = sessionId;
        this.cfg = cfg;
        // A daemon thread, so a session that is never closed does not keep the JVM alive. It is
        // named by session id for logs.
        this.exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "VolcASR-" + sessionId);
            t.setDaemon(true);
            return t;
        });
    }

    public void start(int sampleRate) {
        exec.submit(() -> {
            try {
                AsrWsClient.Config c = new AsrWsClient.Config();
                c.appid = cfg.volc_app_id;
                c.token = cfg.volc_token;
                c.cluster = cfg.volc_cluster;
                c.workflow = cfg.volc_asr_workflow;
                c.showUtterances = cfg.volc_show_utterances;
                c.resultType = cfg.volc_result_type;
                c.sampleRate = sampleRate;

                ws = new AsrWsClient(c, new AsrWsClient.Listener() {
                    @Override public void onOpen(AsrWsClient client) { opened.complete(null); }

                    @Override
                    public void onPartial(String text, boolean stable) {
                        // Results can still arrive from the socket after close, and these late
                        // results are dropped.
                        if (closed.get()) return;
                        if (text != null && !text.isBlank()) {
                            // Empty or blank partial texts are not sent to the player.
                            sendPartial(text, /*isFinal*/false);
                        }
                    }

                    @Override
                    public void onFinal(String full) {
                        if (closed.get()) return;
                        sendPartial(full == null ? "" : full, /*isFinal*/true);
                        // A final result ends the session, which also closes the socket.
                        close();
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.warn("ASR error sid={} ex={}", sessionId, t.toString());
                        // The player gets a final packet even on error, so the conversation is not
                        // left waiting for one.
                        sendPartial("[ASR error]", /*isFinal*/true);
                        close();
                    }

                    // Completing here too keeps the connect task from waiting forever when the
                    // socket closes without opening. Completing a future that is already done has
                    // no effect.
                    @Override public void onClose() { opened.complete(null); }
                });
                ws.connectAsync();
                // Blocks this executor thread, so audio tasks queued by feed wait until the socket
                // is open or gone.
                opened.join();
            } catch (Exception e) {
                Log.warn("VolcAsrStreamSession start fail sid={} ex={}", sessionId, e.toString());
                // Covers failures before the socket starts, such as a malformed endpoint URI, and
                // tells the player with a final packet.
                sendPartial("[ASR connection failed]", true);
                close();
            }
        });
    }

    public void feed(byte[] pcm, boolean last) {
        // Audio fed after close is not queued.
        if (closed.get()) return;
        exec.submit(() -> {
            // Runs after the connect task has waited for the socket; audio after it closes is discarded.
            if (ws != null && ws.isOpen()) {
                ws.sendAudio(pcm, last);
            }
        });
    }

    private void sendPartial(String text, boolean isFinal) {
        PacketDistributor.sendToPlayer(player, new VoiceStreamPartialPacket(npcId, sessionId, text, isFinal));
    }

    public void close() {
        // Only the first call proceeds. The final-result callback, the error callback, the failed
        // connect and the manager can all call close.
        if (!closed.compareAndSet(false, true)) return;
        // Frees the connect task if it is still waiting, so the queued close task can run.
        opened.complete(null);
        // Queued behind pending audio tasks, so audio already fed is sent before the socket
        // closes.
        exec.submit(() -> {
            try { if (ws != null) ws.close(); } catch (Exception ignored) {}
        });
        // Rejects new tasks but lets the queued ones finish, after which the thread ends.
        exec.shutdown();
        VoiceStreamSessionManager.remove(playerId, sessionId);
    }
}
