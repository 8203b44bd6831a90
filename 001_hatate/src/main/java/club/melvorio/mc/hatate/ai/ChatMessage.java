package club.melvorio.mc.hatate.ai;

/**
 * One chat message. Gson writes it as {"role":...,"content":...}, the OpenAI message format.
 */
public class ChatMessage {
    public String role;
    public String content;

    public ChatMessage(String role, String content) { this.role = role; this.content = content; }

    public static ChatMessage system(String content) { return new ChatMessage("system", content); }
    public static ChatMessage user(String content) { return new ChatMessage("user", content); }
}
