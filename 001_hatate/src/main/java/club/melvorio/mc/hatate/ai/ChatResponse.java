/*
 * Chat reply holder with public fields, of which AIManager reads only hasError, content and
 * error.message. The error factory fills only the error part, and single wraps a text as one
 * assistant choice at index 0.
 */
package club.melvorio.mc.hatate.ai;

import java.util.List;

public class ChatResponse {
    public String id;
    public Long created;
    public String model;
    public List<Choice> choices;
    public Usage usage;
    public Error error;

    public static ChatResponse error(String msg, String type) {
        ChatResponse cr = new ChatResponse();
        Error e = new Error(); e.message = msg; e.type = type; cr.error = e; return cr;
    }

    public static ChatResponse single(String text, String model, String finishReason) {
        ChatResponse cr = new ChatResponse();
        cr.model = model;
        // created is in seconds (milliseconds divided by 1000), and a null finishReason becomes
        // "stop".
        cr.created = System.currentTimeMillis()/1000;
        Choice ch = new Choice();
        ch.index = 0; ch.finish_reason = finishReason == null ? "stop" : finishReason;
        Message m = new Message(); m.role = "assistant"; m.content = text;
        ch.message = m; cr.choices = List.of(ch); return cr;
    }

    public boolean hasError(){ return error != null; }
    public String firstContent(){
        // Only the first choice is read, and null comes back when there are no choices or the
        // first has no message.
        if (choices == null || choices.isEmpty() || choices.get(0).message == null) return null;
        return choices.get(0).message.content;
    }
    public String content(){ return firstContent(); }

    // 内部类
    public static class Choice { public Integer index; public Message message; public String finish_reason; }
    public static class Message { public String role; public String content; }
    public static class Usage { public Integer prompt_tokens; public Integer completion_tokens; public Integer total_tokens; }
    public static class Error { public String message; public String type; }
}
