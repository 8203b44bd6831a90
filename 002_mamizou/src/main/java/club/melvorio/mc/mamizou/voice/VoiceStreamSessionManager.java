/*
 * Keeps the live speech-recognition sessions, keyed by player and session id, so chunk packets
 * reach the session that a start packet opened. Starting a session first closes every other
 * session of that player, so each player has at most one session at a time. A session removes its
 * own entry when it closes, and removing a key that is already gone does nothing.
 */
package club.melvorio.mc.mamizou.voice;

import club.melvorio.mc.mamizou.network.packet.VoiceStreamChunkPacket;
import club.melvorio.mc.mamizou.network.packet.VoiceStreamStartPacket;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class VoiceStreamSessionManager {
    private VoiceStreamSessionManager() {}
    private static final Map<String, VolcAsrStreamSession> SESSIONS = new ConcurrentHashMap<>();

    /**
     * A UUID string has a fixed length, so the "|" separator makes the player prefix that
     * stopAllFor matches unambiguous.
     */
    private static String key(UUID player, String sessionId) {
        return player + "|" + sessionId;
    }

    public static void startSession(ServerPlayer sp, VoiceStreamStartPacket pkt, ApiConfigStorage.ApiConfig cfg) {
        // 先清理旧会话
        stopAllFor(sp.getUUID());
        VolcAsrStreamSession session = new VolcAsrStreamSession(sp, pkt.npcId(), pkt.sessionId(), cfg);
        // Registered before start so that chunks arriving while the socket connects are found and
        // queued behind the connect.
        SESSIONS.put(key(sp.getUUID(), pkt.sessionId()), session);
        session.start(pkt.sampleRate());
    }

    public static void feedChunk(ServerPlayer sp, VoiceStreamChunkPacket pkt) {
        VolcAsrStreamSession session = SESSIONS.get(key(sp.getUUID(), pkt.sessionId()));
        // Chunks for an unknown or already closed session are dropped.
        if (session == null) return;
        session.feed(pkt.audio(), pkt.last());
        if (pkt.last()) {
            // 延后 remove 由 session 关闭后完成
        }
    }

    public static void remove(UUID player, String sessionId) {
        SESSIONS.remove(key(player, sessionId));
    }

    public static void stopAllFor(UUID player) {
        SESSIONS.entrySet().removeIf(e -> {
            if (e.getKey().startsWith(player.toString() + "|")) {
                e.getValue().close();
                return true;
            }
            return false;
        });
    }
}
