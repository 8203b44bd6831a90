// Stand-in / local replacement of the outside AI services the mods call: an OpenAI-compatible
// chat completions endpoint and Coze's v3 chat (SSE). Replies are computed from the request.
package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiService {
    private static final Pattern SYSTEM_BLOCK = Pattern.compile("(?s)<<<SYSTEM_PROMPT>>>.*?<<<END_SYSTEM_PROMPT>>>\\n?");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    /** One chat message as the stand-in keeps it. */
    private record Msg(String role, String content) {}

    /** Coze conversations: conversation_id to its messages, in memory. */
    private final Map<String, List<Msg>> conversations = new ConcurrentHashMap<>();

    // ---------- OpenAI-compatible: POST .../chat/completions ----------

    void openAi(HttpExchange ex) throws IOException {
        // Any non-blank Bearer key is accepted; only a missing or blank one gives 401, while the
        // real service also rejects keys it does not know.
        String key = bearer(ex);
        if (key == null) {
            sendJson(ex, 401, error("Missing or empty Bearer API key in the Authorization header.", "invalid_request_error"));
            return;
        }
        JsonObject body = readJson(ex);
        if (body == null || !body.has("messages") || !body.get("messages").isJsonArray()) {
            sendJson(ex, 400, error("The request body must be a JSON object with a \"messages\" array.", "invalid_request_error"));
            return;
        }
        String model = body.has("model") && !body.get("model").isJsonNull() ? body.get("model").getAsString() : "stand-in";
        List<Msg> msgs = new ArrayList<>();
        for (JsonElement el : body.getAsJsonArray("messages")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            msgs.add(new Msg(str(o, "role"), str(o, "content")));
        }
        String answer = answer(msgs);
        JsonObject msg = new JsonObject();
        msg.addProperty("role", "assistant");
        msg.addProperty("content", answer);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", msg);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // Usage counts words, runs of letters and digits matched by WORD, rather than the model's
        // tokens; e.g. "hi there, 42" counts 3.
        int promptTokens = 0;
        for (Msg m : msgs) promptTokens += wordCount(m.content());
        int completionTokens = wordCount(answer);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", completionTokens);
        usage.addProperty("total_tokens", promptTokens + completionTokens);
        JsonObject resp = new JsonObject();
        resp.addProperty("id", "chatcmpl-" + UUID.randomUUID().toString().replace("-", ""));
        resp.addProperty("object", "chat.completion");
        resp.addProperty("created", System.currentTimeMillis() / 1000);
        resp.addProperty("model", model);
        resp.add("choices", choices);
        resp.add("usage", usage);
        sendJson(ex, 200, resp);
    }

    // ---------- Coze: POST /v3/chat (SSE) ----------

    void coze(HttpExchange ex) throws IOException {
        // Only the presence of a token is checked and its value is never compared with anything,
        // whereas the real Coze API rejects a token it does not accept.
        String token = bearer(ex);
        JsonObject body = readJson(ex);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            if (token == null) { errorEvent(out, 4100, "authentication is invalid: missing Bearer token"); return; }
            if (body == null) { errorEvent(out, 4000, "request body is not a JSON object"); return; }
            String botId = str(body, "bot_id");
            if (botId.isBlank()) { errorEvent(out, 4000, "bot_id is required"); return; }
            String cid = queryParam(ex, "conversation_id");
            if (cid == null || cid.isBlank()) cid = str(body, "conversation_id");
            if (cid.isBlank()) cid = newId();
            List<Msg> history = conversations.computeIfAbsent(cid, k -> new ArrayList<>());
            String answer;
            List<String> followUps;
            synchronized (history) {
                if (body.has("additional_messages") && body.get("additional_messages").isJsonArray()) {
                    for (JsonElement el : body.getAsJsonArray("additional_messages")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject o = el.getAsJsonObject();
                        history.add(new Msg(str(o, "role"), str(o, "content")));
                    }
                }
                answer = answer(history);
                followUps = questions(history, false);
                history.add(new Msg("assistant", answer));
            }
            String chatId = newId();
            long now = System.currentTimeMillis() / 1000;
            JsonObject chat = new JsonObject();
            chat.addProperty("id", chatId);
            chat.addProperty("conversation_id", cid);
            chat.addProperty("bot_id", botId);
            chat.addProperty("created_at", now);
            chat.addProperty("status", "created");
            event(out, "conversation.chat.created", chat);

            String msgId = newId();
            // The split keeps each space on the word before it, so the deltas are fixed six-word
            // pieces that join back to exactly the answer, not the pieces a model would stream;
            // e.g. a 14-word answer gives pieces of 6, 6 and 2 words.
            String[] words = answer.split("(?<= )");
            for (int i = 0; i < words.length; i += 6) {
                String piece = String.join("", Arrays.copyOfRange(words, i, Math.min(words.length, i + 6)));
                event(out, "conversation.message.delta", message(msgId, cid, botId, chatId, "answer", piece));
            }
            event(out, "conversation.message.completed", message(msgId, cid, botId, chatId, "answer", answer));
            for (String q : followUps) {
                event(out, "conversation.message.completed", message(newId(), cid, botId, chatId, "follow_up", q));
            }
            chat.addProperty("status", "completed");
            chat.addProperty("completed_at", System.currentTimeMillis() / 1000);
            JsonObject usage = new JsonObject();
            // As in the OpenAI usage, these counts are words, and input_count covers every
            // non-assistant message of the whole conversation so far, not only the messages of
            // this request.
            int in = 0;
            synchronized (history) { for (Msg m : history) if (!"assistant".equals(m.role())) in += wordCount(m.content()); }
            usage.addProperty("input_count", in);
            usage.addProperty("output_count", wordCount(answer));
            usage.addProperty("token_count", in + wordCount(answer));
            chat.add("usage", usage);
            event(out, "conversation.chat.completed", chat);
            out.write("event:done\ndata:[DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static JsonObject message(String id, String cid, String botId, String chatId, String type, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("conversation_id", cid);
        o.addProperty("bot_id", botId);
        o.addProperty("chat_id", chatId);
        o.addProperty("role", "assistant");
        o.addProperty("type", type);
        o.addProperty("content", content);
        o.addProperty("content_type", "text");
        return o;
    }

    private static void event(OutputStream out, String name, JsonObject data) throws IOException {
        out.write(("event:" + name + "\ndata:" + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void errorEvent(OutputStream out, int code, String msg) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        event(out, "error", o);
    }

    // ---------- the replies ----------

    /**
     * The reply to a conversation: the {"questions":[...]} JSON when the last user message asks
     * for it, else an answer that quotes the last user message and counts the user turns.
     */
    private static String answer(List<Msg> msgs) {
        String last = "";
        int turns = 0;
        int systemChars = 0;
        for (Msg m : msgs) {
            if ("user".equals(m.role())) {
                turns++;
                last = m.content();
                // Coze carries the system prompt as a block in a user message; the latest one counts.
                int block = 0;
                Matcher sm = SYSTEM_BLOCK.matcher(m.content());
                while (sm.find()) block += sm.group().length();
                if (block > 0) systemChars = block;
            } else if ("system".equals(m.role())) {
                systemChars += m.content().length();
            }
        }
        if (last.contains("\"questions\"")) {
            JsonArray arr = new JsonArray();
            for (String q : questions(msgs, true)) arr.add(q);
            JsonObject o = new JsonObject();
            o.add("questions", arr);
            return o.toString();
        }
        String said = SYSTEM_BLOCK.matcher(last).replaceAll("").trim();
        String quoted = said.length() > 120 ? said.substring(0, 120) + "..." : said;
        int words = wordCount(said);
        StringBuilder sb = new StringBuilder();
        sb.append("Reply #").append(turns).append(" to \"").append(quoted).append("\": you said ")
                .append(words).append(words == 1 ? " word" : " words").append(" in ")
                .append(msgs.size()).append(msgs.size() == 1 ? " message" : " messages").append(" so far");
        if (systemChars > 0) sb.append(", after a system prompt of ").append(systemChars).append(" characters");
        return sb.append('.').toString();
    }

    /**
     * Three follow-up questions built from the words of the user messages (the newest words first);
     * skipLast leaves out the last user message (the one asking for the questions).
     */
    private static List<String> questions(List<Msg> msgs, boolean skipLast) {
        List<String> texts = new ArrayList<>();
        for (Msg m : msgs) if ("user".equals(m.role())) texts.add(SYSTEM_BLOCK.matcher(m.content()).replaceAll(""));
        if (skipLast && !texts.isEmpty()) texts.removeLast();
        LinkedHashSet<String> words = new LinkedHashSet<>();
        for (int i = texts.size() - 1; i >= 0 && words.size() < 3; i--) {
            List<String> inText = new ArrayList<>();
            Matcher wm = WORD.matcher(texts.get(i));
            while (wm.find()) {
                String w = wm.group();
                if (w.length() > 24) w = w.substring(0, 24);
                if (w.length() >= 4 || !w.chars().allMatch(c -> c < 128)) inText.add(w);
            }
            inText.sort((a, b) -> b.length() - a.length());
            for (String w : inText) if (words.size() < 3) words.add(w);
        }
        List<String> out = new ArrayList<>();
        String[] forms = {"What else can you tell me about %s?", "Why does %s matter here?", "How is %s connected to the rest?"};
        int i = 0;
        for (String w : words) { out.add(String.format(forms[i], w)); i++; }
        int turns = texts.size();
        while (out.size() < 3) {
            out.add(switch (out.size()) {
                case 0 -> "What should I ask after " + turns + " messages?";
                case 1 -> "Can you sum up our " + turns + " messages?";
                default -> "What comes after message " + turns + "?";
            });
        }
        return out;
    }

    private static int wordCount(String s) {
        int n = 0;
        Matcher m = WORD.matcher(s);
        while (m.find()) n++;
        return n;
    }

    // ---------- helpers ----------

    /** The Bearer key of the request, or null when missing or blank. */
    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String key = h.substring(7).trim();
        return key.isEmpty() ? null : key;
    }

    private static JsonObject readJson(HttpExchange ex) {
        try {
            String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement el = JsonParser.parseString(s);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String queryParam(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() || !el.isJsonPrimitive() ? "" : el.getAsString();
    }

    private static String newId() {
        return Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits() >> 1));
    }

    static JsonObject error(String message, String type) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", type);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
