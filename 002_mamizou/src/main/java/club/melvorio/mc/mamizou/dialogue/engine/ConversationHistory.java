/*
 * Holds one NPC-player conversation as a list of extended messages with hidden and persist flags,
 * loaded from and saved to ConversationStorage. The engine adds messages, builds either the full
 * list for the model or the non-hidden list, trims by count and characters, and prunes hidden
 * messages past a time limit. Count trimming only clears persist flags, so those messages stay in
 * memory and go to the model but are left out of the next save. Character trimming removes
 * messages outright.
 */
package club.melvorio.mc.mamizou.dialogue.engine;

import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.dialogue.model.ExtMessage;
import club.melvorio.mc.mamizou.storage.ConversationStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 对话历史容器：管理扩展消息列表、裁剪与隐藏 TTL。
 */
final class ConversationHistory {
    private final List<ExtMessage> all = new ArrayList<>();

    static ConversationHistory load(String npc, UUID player) {
        List<ChatMessage> persisted = ConversationStorage.load(npc, player);
        ConversationHistory h = new ConversationHistory();
        for (ChatMessage m : persisted) {
            // Restored messages are always visible and marked to persist.
            h.all.add(new ExtMessage(m.getRole(), m.getContent(), false, true));
        }
        return h;
    }

    void ensureSystem(String systemPrompt) {
        if (systemPrompt == null || systemPrompt.isBlank()) return;
        boolean has = all.stream().anyMatch(e -> e.role == ChatMessage.Role.system);
        // The system prompt is inserted at index 0, so it leads the list even when earlier history
        // exists.
        if (!has) all.add(0, new ExtMessage(ChatMessage.Role.system, systemPrompt, false, true));
    }

    void addUser(String text) {
        if (text != null && !text.isBlank()) all.add(new ExtMessage(ChatMessage.Role.user, text, false, true));
    }
    void addAssistant(String text, boolean hidden, boolean persist) {
        all.add(new ExtMessage(ChatMessage.Role.assistant, text == null ? "" : text, hidden, persist));
    }

    List<ChatMessage> forModel() {
        List<ChatMessage> list = new ArrayList<>(all.size());
        for (ExtMessage e : all) list.add(e.toChatMessage());
        return list;
    }

    void trim(int maxMessages, int maxChars) {
        // A maxMessages of zero or below disables the count limit, and the same holds for maxChars
        // below.
        if (maxMessages > 0) {
            long persistCount = all.stream().filter(e -> e.persist).count();
            if (persistCount > maxMessages) {
                List<ExtMessage> system = new ArrayList<>();
                List<ExtMessage> persistNonSys = new ArrayList<>();
                for (ExtMessage e : all) {
                    if (e.role == ChatMessage.Role.system && e.persist) system.add(e);
                    else if (e.persist) persistNonSys.add(e);
                }
                // Example: 1 persisted system message and 5 other persisted messages with
                // maxMessages 4 give allowed 3, so the 2 oldest others lose persist. When allowed
                // is 0 the kept sublist is empty and every non-system message loses persist.
                int allowed = Math.max(0, maxMessages - system.size());
                if (allowed < persistNonSys.size()) {
                    Set<ExtMessage> keep = new HashSet<>(persistNonSys.subList(persistNonSys.size() - allowed, persistNonSys.size()));
                    for (ExtMessage e : persistNonSys) {
                        if (!keep.contains(e)) e.persist = false;
                    }
                }
            }
        }
        if (maxChars > 0) {
            int total = charCount();
            int safety = 0;
            while (total > maxChars && safety++ < 10000) {
                // Any non-system message may be removed here, hidden or not, persisted or not.
                // System messages are never removed, and the loop is capped at 10000 passes.
                int idx = firstTrimCandidate(); if (idx < 0) break;
                all.remove(idx); total = charCount();
            }
        }
    }
    private int charCount() { int sum=0; for (ExtMessage e: all) if (e.content!=null) sum+=e.content.length(); return sum; }
    private int firstTrimCandidate() { for (int i=0;i<all.size();i++){ if (all.get(i).role!=ChatMessage.Role.system) return i; } return -1; }

    void pruneHiddenOlderThan(long ttlMillis) {
        long now = System.currentTimeMillis();
        // Only hidden messages are removed, once their age in milliseconds exceeds ttlMillis.
        // Visible messages are kept regardless of age.
        all.removeIf(e -> e.hidden && (now - e.timestampMs) > ttlMillis);
    }

    void save(String npc, UUID player) {
        List<ChatMessage> persist = new ArrayList<>();
        // Only the persist flag decides what is saved; the hidden flag is not checked here.
        for (ExtMessage e : all) if (e.persist) persist.add(e.toChatMessage());
        ConversationStorage.save(npc, player, persist);
    }

    /**
     * Returns the backing list itself, so changes made by callers alter this history.
     */
    List<ExtMessage> all() { return all; }
    List<ChatMessage> visible() {
        List<ChatMessage> l = new ArrayList<>();
        for (ExtMessage e : all) if (!e.hidden) l.add(e.toChatMessage());
        return l;
    }
}
