package club.melvorio.mc.mamizou.api.model;

/**
 * One chat message as sent to the model and persisted in conversation files.
 *
 * <p>Serialised by Gson as {@code {"role": "...", "content": "..."}}; the role is written by its
 * enum constant name, so the constants are lowercase to match the wire format.</p>
 */
public final class ChatMessage {
    public enum Role { system, user, assistant }

    private final Role role;
    private final String content;

    public ChatMessage(Role role, String content) {
        this.role = role;
        this.content = content;
    }

    public Role getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
