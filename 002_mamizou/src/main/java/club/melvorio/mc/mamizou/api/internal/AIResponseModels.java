package club.melvorio.mc.mamizou.api.internal;

import java.util.List;

/**
 * Gson models of the OpenAI-compatible chat completion reply. Only the fields the client reads.
 */
public final class AIResponseModels {
    private AIResponseModels() {}

    /** {@code {"choices": [...]}} */
    public static final class ChatResponse {
        public List<Choice> choices;
    }

    /** {@code {"message": {...}}} */
    public static final class Choice {
        public Message message;
    }

    /** {@code {"role": "assistant", "content": "..."}} */
    public static final class Message {
        public String role;
        public String content;
    }
}
