/*
 * Tracks, per npc|player key, the newest submitted request id and a set of canceled request ids.
 * The engine registers an id on submit, checks isLatest and isCanceled when asynchronous replies
 * arrive, and clears the cancel flag once a reply is handled.
 */
package club.melvorio.mc.mamizou.dialogue.engine;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains latest request id and cancellation flags per (npc,player).
 */
final class RequestRegistry {
    private final Map<String, Integer> latest = new ConcurrentHashMap<>();
    private final Set<String> canceled = ConcurrentHashMap.newKeySet();
    private static final int MAX_CANCEL = 4000;

    private String convKey(String npc, UUID p) { return npc + "|" + p; }
    private String cancelKey(String npc, UUID p, int id) { return npc + "|" + p + "|" + id; }

    void register(String npc, UUID p, int requestId) {
        latest.put(convKey(npc,p), requestId);
    }

    boolean isLatest(String npc, UUID p, int requestId) {
        Integer l = latest.get(convKey(npc,p));
        // Returns false when no request was registered for the pair.
        return l != null && l == requestId;
    }

    int latestOr(String npc, UUID p, int def) {
        return latest.getOrDefault(convKey(npc,p), def);
    }

    void cancel(String npc, UUID p, int requestId) {
        // Bounds the set: above 4000 keys, 2000 are removed in iteration order before adding, so
        // 4001 entries become 2002.
        if (canceled.size() > MAX_CANCEL) {
            int remove = MAX_CANCEL / 2; var it = canceled.iterator();
            while (remove-- > 0 && it.hasNext()) { it.next(); it.remove(); }
        }
        canceled.add(cancelKey(npc,p,requestId));
    }

    boolean isCanceled(String npc, UUID p, int requestId) {
        return canceled.contains(cancelKey(npc,p,requestId));
    }

    void clearCancel(String npc, UUID p, int requestId) {
        canceled.remove(cancelKey(npc,p,requestId));
    }
}
