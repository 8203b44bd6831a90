// Stand-in / local replacement of the streaming speech recognition service that mamizou's
// AsrWsClient talks to: the same binary frames, transcribed with Debian's pocketsphinx_continuous.
package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class AsrServer extends WebSocketServer {
    static final String PATH = "/api/v2/asr";
    private static final int CLIENT_FULL_REQUEST = 0x1, AUDIO_ONLY = 0x2, SERVER_FULL_RESPONSE = 0x9;

    /** What one connection has sent so far. */
    private static final class Session {
        String reqid = "";
        boolean started;
        boolean utterances;
        int rate = 16000, bits = 16, channels = 1;
        int sequence;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    }

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    AsrServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server and waits until it listens. */
    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("ASR server did not start");
        if (startError != null) throw new IllegalStateException("ASR server did not start: " + startError, startError);
    }

    @Override public void onStart() { started.countDown(); }

    /**
     * Any request path and headers are accepted and no authorization token is checked, unlike the
     * real recognition service, which rejects connections without valid credentials.
     */
    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.setAttachment(new Session()); }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override public void onMessage(WebSocket conn, String message) {}

    @Override public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { startError = ex; started.countDown(); }
    }

    /**
     * Audio packets before the last one get only an acknowledgement with a sequence number and no
     * result text; recognition runs once, over all buffered audio, after the packet with flag 0x2.
     * The real streaming service returns partial transcripts while the audio is still arriving.
     */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Session s = conn.getAttachment();
        try {
            byte[] r = new byte[message.remaining()];
            message.get(r);
            int headerLen = (r[0] & 0x0f) << 2;
            int msgType = (r[1] & 0xf0) >> 4;
            int flags = r[1] & 0x0f;
            int compression = r[2] & 0x0f;
            int size = ByteBuffer.wrap(r, headerLen, 4).getInt();
            byte[] payload = new byte[size];
            System.arraycopy(r, headerLen + 4, payload, 0, size);
            if (compression == 1) payload = gunzip(payload);

            if (msgType == CLIENT_FULL_REQUEST) {
                JsonObject req = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject request = req.getAsJsonObject("request");
                JsonObject audio = req.getAsJsonObject("audio");
                if (request != null) {
                    s.reqid = str(request, "reqid");
                    s.utterances = request.has("show_utterances") && request.get("show_utterances").getAsBoolean();
                }
                if (audio != null) {
                    if (audio.has("rate")) s.rate = audio.get("rate").getAsInt();
                    if (audio.has("bits")) s.bits = audio.get("bits").getAsInt();
                    if (audio.has("channels")) s.channels = audio.get("channels").getAsInt();
                }
                s.started = true;
                s.sequence = 1;
                reply(conn, response(s, 1000, "Success", s.sequence, null));
            } else if (msgType == AUDIO_ONLY) {
                if (!s.started) { reply(conn, response(s, 1001, "audio before the full client request", 0, null)); return; }
                s.pcm.write(payload);
                s.sequence++;
                if ((flags & 0x2) == 0) {
                    reply(conn, response(s, 1000, "Success", s.sequence, null));
                } else {
                    int seq = s.sequence;
                    Thread t = new Thread(() -> finish(conn, s, seq), "standin-asr-recognize");
                    t.setDaemon(true);
                    t.start();
                }
            } else {
                reply(conn, response(s, 1001, "unsupported message type " + msgType, 0, null));
            }
        } catch (Exception e) {
            reply(conn, response(s, 1001, "bad frame: " + e, 0, null));
        }
    }

    /** The last frame came: transcribe the whole PCM and send the final response (negative sequence). */
    private void finish(WebSocket conn, Session s, int seq) {
        try {
            // The transcript comes from the local pocketsphinx_continuous tool and its default
            // model, not from the service's own recognizer, so the words and their quality can
            // differ.
            String text = transcribe(s.pcm.toByteArray(), s.rate, s.bits, s.channels);
            reply(conn, response(s, 1000, "Success", -seq, text));
        } catch (Exception e) {
            reply(conn, response(s, 1013, "recognition failed: " + e.getMessage(), -seq, null));
        }
    }

    /** Writes the PCM as a WAV file and runs pocketsphinx_continuous on it; the lines it prints are the transcript. */
    static String transcribe(byte[] pcm, int rate, int bits, int channels) throws IOException, InterruptedException {
        Path wav = Files.createTempFile("standin-asr-", ".wav");
        try {
            Files.write(wav, wav(pcm, rate, bits, channels));
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.toString(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new IOException("pocketsphinx_continuous timed out"); }
            if (p.exitValue() != 0) throw new IOException("pocketsphinx_continuous exited with " + p.exitValue());
            return String.join(" ", out.strip().split("\\s*\\R\\s*")).strip();
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    static byte[] wav(byte[] pcm, int rate, int bits, int channels) {
        int blockAlign = channels * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    private static JsonObject response(Session s, int code, String message, int sequence, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("reqid", s == null ? "" : s.reqid);
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("sequence", sequence);
        if (text != null) {
            JsonObject result = new JsonObject();
            result.addProperty("text", text);
            result.addProperty("confidence", 0);
            if (s.utterances && !text.isEmpty()) {
                // Exactly one utterance is reported, running from 0 to the full audio length, with
                // no per-word timings, where the real service splits speech into utterances. For
                // example, 32000 bytes of 16 kHz, 16-bit mono audio give 32000 * 1000 / 32000 =
                // 1000 ms.
                int ms = (int) (s.pcm.size() * 1000L / Math.max(1, s.rate * s.channels * s.bits / 8));
                JsonObject u = new JsonObject();
                u.addProperty("text", text);
                u.addProperty("start_time", 0);
                u.addProperty("end_time", ms);
                u.addProperty("definite", true);
                JsonArray us = new JsonArray();
                us.add(u);
                result.add("utterances", us);
            }
            JsonArray results = new JsonArray();
            results.add(result);
            o.add("result", results);
        }
        return o;
    }

    /** A server full response frame: header 0x11 0x90 0x11 0x00, the payload size, the gzip JSON. */
    private static void reply(WebSocket conn, JsonObject json) {
        try {
            byte[] gz = gzip(json.toString().getBytes(StandardCharsets.UTF_8));
            ByteBuffer b = ByteBuffer.allocate(8 + gz.length);
            b.put((byte) 0x11).put((byte) (SERVER_FULL_RESPONSE << 4)).put((byte) 0x11).put((byte) 0);
            b.putInt(gz.length).put(gz).flip();
            if (conn.isOpen()) conn.send(b);
        } catch (IOException ignored) {
        }
    }

    private static byte[] gzip(byte[] d) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(d); }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] d) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(d))) { return in.readAllBytes(); }
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? "" : el.getAsString();
    }
}
