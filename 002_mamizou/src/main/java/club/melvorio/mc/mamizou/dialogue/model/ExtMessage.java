package club.melvorio.mc.mamizou.dialogue.model;

import club.melvorio.mc.mamizou.api.model.ChatMessage;

/**
 * Extended message container that tracks visibility, persistence and a creation
 * timestamp alongside the wire-level {@link ChatMessage}.
 */
public final class ExtMessage {
    public ChatMessage.Role role;
    public String content;
    public boolean hidden;
    public boolean persist;
    public long timestampMs;

    /**
     * timestampMs is taken from the clock when the message is built and cannot be passed in; code
     * that recreates saved messages must assign it afterwards.
     */
    public ExtMessage(ChatMessage.Role role, String content, boolean hidden, boolean persist) {
        this.role = role;
        this.content = content;
        this.hidden = hidden;
        this.persist = persist;
        this.timestampMs = System.currentTimeMillis();
    }

    /**
     * Only role and content go on the wire; hidden, persist and timestampMs are left out.
     */
    public ChatMessage toChatMessage() {
        return new ChatMessage(role, content);
    }
}
