/*
 * Plain holder for a chat request: the constructor sets the model and messages, and the optional
 * numeric settings stay null unless assigned.
 */
package club.melvorio.mc.hatate.ai;

import java.util.List;

public class ChatRequest {
    public String model;
    public List<ChatMessage> messages;
    // 可选附加
    public Integer max_tokens;
    public Double temperature;
    public Double top_p;
    public Double presence_penalty;
    public Double frequency_penalty;

    public ChatRequest(String model, List<ChatMessage> messages) { this.model = model; this.messages = messages; }
}
