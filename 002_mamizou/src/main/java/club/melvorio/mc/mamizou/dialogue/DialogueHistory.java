/*
 * Keeps an ordered conversation timeline where each message carries hidden and persist flags. It
 * builds the full list sent to a model and a filtered list for storage, and trims old messages by
 * count and by character total. fromPersisted rebuilds a timeline from stored messages, the add
 * methods append to it, and trim always keeps system messages while removing the oldest others
 * first. toModelMessages includes hidden entries, while toPersisted drops them.
 */
package club.melvorio.mc.mamizou.dialogue;

import club.melvorio.mc.mamizou.api.model.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 对话历史：支持隐藏消息、简单条数/字符裁剪。
 */
public final class DialogueHistory {

    public static final class ChatMessageExt {
        public final ChatMessage.Role role;
        public final String content;
        public final boolean hidden;
        public final boolean persist;
        public ChatMessageExt(ChatMessage.Role role, String content, boolean hidden, boolean persist) {
            this.role = role; this.content = content; this.hidden = hidden; this.persist = persist;
        }
        public ChatMessage toBase() { return new ChatMessage(role, content); }
    }

    private final List<ChatMessageExt> timeline = new ArrayList<>();

    /**
     * Null entries are skipped, and every restored message comes back visible and marked to
     * persist.
     */
    public static DialogueHistory fromPersisted(List<ChatMessage> persisted) {
        DialogueHistory h = new DialogueHistory();
        if (persisted != null) {
            for (ChatMessage m : persisted) {
                if (m == null) continue;
                h.timeline.add(new ChatMessageExt(m.getRole(), m.getContent(), false, true));
            }
        }
        return h;
    }

    public void addSystemIfAbsent(String systemPrompt) {
        if (systemPrompt == null || systemPrompt.isBlank()) return;
        // Only the presence of some system message is checked, not its text, so a later, different
        // prompt is ignored once one exists.
        boolean has = timeline.stream().anyMatch(m -> m.role == ChatMessage.Role.system);
        if (!has) {
            // The system message is appended at the end rather than inserted at the front, so when
            // earlier history exists it follows those messages.
            timeline.add(new ChatMessageExt(ChatMessage.Role.system, systemPrompt, false, true));
        }
    }

    public void addUser(String content) {
        // Null or blank user text is dropped. Assistant text is never dropped, and null becomes an
        // empty string.
        if (content == null || content.isBlank()) return;
        timeline.add(new ChatMessageExt(ChatMessage.Role.user, content, false, true));
    }

    public void addAssistantVisible(String content) {
        if (content == null) content = "";
        timeline.add(new ChatMessageExt(ChatMessage.Role.assistant, content, false, true));
    }

    public void addAssistantHidden(String content) {
        if (content == null) content = "";
        // Hidden replies still reach the model through toModelMessages but are never written out
        // by toPersisted.
        timeline.add(new ChatMessageExt(ChatMessage.Role.assistant, content, true, false));
    }

    /**
     * The read-only view tracks later changes to the timeline rather than freezing a snapshot.
     */
    public List<ChatMessageExt> all() { return Collections.unmodifiableList(timeline); }

    public List<ChatMessage> toModelMessages() {
        List<ChatMessage> list = new ArrayList<>(timeline.size());
        for (ChatMessageExt e : timeline) list.add(e.toBase());
        return list;
    }

    public List<ChatMessage> toPersisted() {
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessageExt e : timeline) {
            if (!e.hidden && e.persist) list.add(e.toBase());
        }
        return list;
    }

    /**
     * Count trimming removes the oldest non-system messages until at most maxMessages remain,
     * counting system messages first. Example: 1 system and 6 others with maxMessages 4 gives
     * allowedNonSystem 3, so the 3 oldest non-system messages are removed. If maxMessages is below
     * the system count, all non-system messages go and the system ones stay.
     */
    public void trim(int maxMessages, int maxChars) {
        if (timeline.isEmpty()) return;
        int systemCount = (int) timeline.stream().filter(m -> m.role == ChatMessage.Role.system).count();
        int nonSystem = timeline.size() - systemCount;
        if (timeline.size() > maxMessages) {
            int allowedNonSystem = Math.max(0, maxMessages - systemCount);
            if (nonSystem > allowedNonSystem) {
                int needRemove = nonSystem - allowedNonSystem;
                for (int i = 0; i < timeline.size() && needRemove > 0; ) {
                    ChatMessageExt e = timeline.get(i);
                    if (e.role == ChatMessage.Role.system) { i++; continue; }
                    timeline.remove(i);
                    needRemove--;
                }
            }
        }
        int totalChars = totalChars();
        int guard = 0;
        // Each pass removes the first non-system message and recounts. The guard caps the loop at
        // 10000 passes, and the loop stops early when only system messages are left, even if they
        // alone exceed maxChars.
        while (totalChars > maxChars && guard++ < 10000) {
            int idx = firstNonSystemIndex();
            if (idx < 0) break;
            ChatMessageExt first = timeline.get(idx);
            timeline.remove(idx);
            // After the removal, index idx holds the following message, so a user message is
            // dropped together with the assistant reply right after it, keeping the pair together.
            if (first.role == ChatMessage.Role.user && idx < timeline.size() && timeline.get(idx).role == ChatMessage.Role.assistant) {
                timeline.remove(idx);
            }
            totalChars = totalChars();
        }
    }

    private int firstNonSystemIndex() {
        for (int i = 0; i < timeline.size(); i++) {
            if (timeline.get(i).role != ChatMessage.Role.system) return i;
        }
        return -1;
    }
    private int totalChars() {
        // Messages with null content count as zero characters.
        int sum = 0; for (ChatMessageExt e : timeline) if (e.content != null) sum += e.content.length(); return sum;
    }
}
