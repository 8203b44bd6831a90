/*
 * Sends chat requests to Coze's v3 chat endpoint and turns the streamed server-sent events into
 * one ChatResponse. Both public send methods go through run, which answers an unconfigured client
 * at once and otherwise runs execute on a daemon thread pool under an overall timeout. execute
 * builds the JSON body with buildMessages, sends it, and reads the event stream line by line,
 * collecting answer text, an error message and the conversation id. The conversations map is
 * shared between calls: execute reads a player's id before sending and stores the newest one only
 * after a stream that ended without error. shutdown stops the pool and the HTTP client and forgets
 * every conversation.
 */
package club.melvorio.mc.hatate.ai;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.config.HatateServerConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.server.level.ServerPlayer;

/**
 * Coze v3 chat client: POST {base}/v3/chat with stream=true, answer collected from the SSE
 * events. Token, base URL, bot id and user id come from AISecrets when set, else from the config.
 * sendChatWithPlayer keeps one Coze conversation per player.
 */
public class CozeClient implements AIClient {
    /**
     * Used by baseUrl when neither AISecrets nor the config gives a base URL.
     */
    private static final String DEFAULT_BASE = "https://api.coze.cn";

    private final AISecrets secrets;
    private final HttpClient http;
    /** Blocking stream reads run here, off the server thread. */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "hatate-coze");
        // Daemon threads do not keep the JVM alive, so a request still waiting on the network
        // cannot block the process from exiting.
        t.setDaemon(true);
        return t;
    });
    /** player -> conversation_id returned by Coze, sent back as a query parameter. */
    private final Map<UUID, String> conversations = new ConcurrentHashMap<>();

    public CozeClient(AISecrets secrets) {
        // A null argument becomes an empty AISecrets, so every later secrets call has an object to
        // call on.
        this.secrets = secrets == null ? new AISecrets() : secrets;
        // The connect timeout is read from the config once, here; a later change to
        // AI_TIMEOUT_SECONDS only affects the per-request and overall timeouts set in run and
        // execute.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(HatateServerConfig.AI_TIMEOUT_SECONDS.get()))
                .build();
    }

    /**
     * Stateless request: no conversation is reused or remembered.
     */
    @Override
    public CompletableFuture<ChatResponse> sendChat(List<ChatMessage> messages) {
        return run(null, messages);
    }

    /**
     * Continues the player's conversation if there is one, and remembers the conversation_id the
     * events return for the next call.
     */
    public CompletableFuture<ChatResponse> sendChatWithPlayer(ServerPlayer player, List<ChatMessage> messages) {
        // A null player gives a null key, which makes this behave exactly like the stateless
        // sendChat.
        return run(player == null ? null : player.getUUID(), messages);
    }

    public void resetConversation(UUID player) {
        // Only the stored id is dropped, so the player's next sendChatWithPlayer starts a fresh
        // conversation; the null check is needed because ConcurrentHashMap rejects null keys.
        if (player != null) conversations.remove(player);
    }

    private CompletableFuture<ChatResponse> run(UUID player, List<ChatMessage> messages) {
        // The configuration check runs on the caller's thread, so an unconfigured client never
        // queues work on the executor.
        if (!isConfigured()) return CompletableFuture.completedFuture(ChatResponse.error("Coze not configured", "config"));
        int timeout = HatateServerConfig.AI_TIMEOUT_SECONDS.get();
        // The timeout covers the whole streamed exchange; any failure becomes an error response.
        return CompletableFuture.supplyAsync(() -> execute(player, messages, timeout), executor)
                .orTimeout(timeout, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    // A TimeoutException from orTimeout has no cause and is used as is; an
                    // exception thrown inside execute arrives wrapped by supplyAsync, so its cause
                    // is the one reported.
                    Throwable c = ex.getCause() != null ? ex.getCause() : ex;
                    HatateMod.getLogger().warn("[Hatate] Coze request failed: {}", c.toString());
                    // The same message and kind as the HttpTimeoutException branch in execute, so
                    // callers see one form of timeout whichever limit fires first.
                    if (c instanceof TimeoutException) return ChatResponse.error("timeout", "timeout");
                    return ChatResponse.error(c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName(), "network");
                });
    }

    private ChatResponse execute(UUID player, List<ChatMessage> messages, int timeout) {
        String botId = botId();
        // The id is read before the request is sent; a concurrent call for the same player that
        // has not finished yet has not stored its id, so both may use the older one.
        String conversationId = player == null ? null : conversations.get(player);
        String endpoint = trimTrailSlash(baseUrl()) + "/v3/chat";
        // URL-encoding keeps an id containing reserved characters such as & or = from breaking the
        // query string.
        if (conversationId != null) endpoint += "?conversation_id=" + URLEncoder.encode(conversationId, StandardCharsets.UTF_8);

        JsonObject body = new JsonObject();
        body.addProperty("bot_id", botId);
        body.addProperty("user_id", userId());
        body.addProperty("stream", true);
        body.addProperty("auto_save_history", true);
        body.add("additional_messages", buildMessages(messages));

        HttpRequest req;
        try {
            // URI.create and header both throw IllegalArgumentException on bad input, so a
            // malformed base URL or token ends as a "config" error instead of an exception.
            req = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(timeout))
                    .header("Authorization", "Bearer " + token())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            return ChatResponse.error("Bad Coze URL: " + endpoint, "config");
        }
        HttpResponse<InputStream> resp;
        try {
            // With ofInputStream, send returns once the headers arrive and the body is read
            // afterwards, which lets the events be parsed as they stream in.
            resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException te) {
            return ChatResponse.error("timeout", "timeout");
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that catching InterruptedException clears, so the pool
            // thread still sees it.
            Thread.currentThread().interrupt();
            return ChatResponse.error("interrupted", "network");
        } catch (Exception e) {
            return ChatResponse.error("Network error: " + e.getMessage(), "network");
        }
        int status = resp.statusCode();
        if (status < 200 || status >= 300) {
            // The unread body is closed to release the connection; for example a 401 gives the
            // message "HTTP 401" with the kind "http_401".
            try { resp.body().close(); } catch (Exception ignored) {}
            return ChatResponse.error("HTTP " + status, "http_" + status);
        }

        StringBuilder answer = new StringBuilder();
        String newConversationId = null;
        String errorMsg = null;
        // An "event:" line sets the current event; the "data:" lines after it are read against it.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
            String line;
            String currentEvent = null;
            while ((line = br.readLine()) != null) {
                // currentEvent is not reset here, so it stays in force until the next "event:"
                // line.
                if (line.isBlank()) continue;
                if (line.startsWith("event:")) {
                    currentEvent = line.substring("event:".length()).trim();
                    continue;
                }
                if (line.startsWith("{")) {
                    // A plain JSON body instead of events: Coze reports request errors this way.
                    JsonObject obj = parseObject(line);
                    String code = getAsString(obj, "code");
                    // A JSON line without a code, or with code "0", is skipped and reading goes
                    // on.
                    if (obj != null && code != null && !"0".equals(code)) { errorMsg = extractError(obj, line); break; }
                    continue;
                }
                if (!line.startsWith("data:")) continue;
                String data = line.substring("data:".length()).trim();
                // The "[DONE]" marker ends the stream whatever its case.
                if ("[DONE]".equalsIgnoreCase(data)) break;
                JsonObject obj = parseObject(data);
                // If the error data is not a JSON object, obj is null and extractError returns the
                // raw data text.
                if ("error".equals(currentEvent)) { errorMsg = extractError(obj, data); break; }
                // Events outside the conversation.* family are ignored, except "done", which ends
                // the loop.
                if (currentEvent == null || !currentEvent.startsWith("conversation.")) {
                    if ("done".equals(currentEvent)) break;
                    continue;
                }
                String cid = getAsString(obj, "conversation_id");
                // Any conversation.* event may carry the id; the last non-blank one seen wins.
                if (cid != null && !cid.isBlank()) newConversationId = cid;
                switch (currentEvent) {
                    case "conversation.message.delta", "conversation.message.completed" -> {
                        String role = getAsString(obj, "role");
                        String type = getAsString(obj, "type");
                        String contentType = getAsString(obj, "content_type");
                        String content = getAsString(obj, "content");
                        // Only non-blank text answers from the assistant are kept; messages with
                        // any other role, content type or type are dropped.
                        if ("assistant".equals(role) && "text".equals(contentType) && "answer".equals(type) && content != null && !content.isBlank()) {
                            // Deltas are appended; the completed message is used only when no delta
                            // text arrived, so streamed text is never doubled.
                            if (currentEvent.endsWith("delta")) answer.append(content);
                            else if (answer.length() == 0) answer.append(content);
                        }
                    }
                    case "conversation.chat.failed" -> {
                        JsonObject lastError = obj != null && obj.has("last_error") && obj.get("last_error").isJsonObject()
                                ? obj.getAsJsonObject("last_error") : null;
                        // The message comes from last_error.msg when present; otherwise, or when
                        // blank, it becomes "Chat failed".
                        errorMsg = lastError != null ? getAsString(lastError, "msg") : null;
                        if (errorMsg == null || errorMsg.isBlank()) errorMsg = "Chat failed";
                    }
                    default -> { }
                }
                // Stops reading as soon as any branch has set an error, so later events cannot add
                // to the answer.
                if (errorMsg != null) break;
            }
        } catch (Exception readErr) {
            // A read failure after an error was already found still returns that error; otherwise
            // any partly collected answer is discarded.
            if (errorMsg == null) return ChatResponse.error("Stream read failure", "network");
        }
        if (errorMsg != null) return ChatResponse.error(errorMsg, "coze");
        // The conversation id is stored only for a player's request that finished without error.
        if (player != null && newConversationId != null) conversations.put(player, newConversationId);
        // An answer-less stream still succeeds here, with an empty answer rather than an error.
        return ChatResponse.single(answer.toString().trim(), botId, "stop");
    }

    /**
     * As Coze takes no system role: the system messages are joined into one marked block put in
     * front of the first user message. Other roles are sent as assistant answers. Without any user
     * message a "Hello" question carries the block.
     */
    private JsonArray buildMessages(List<ChatMessage> messages) {
        StringBuilder sys = new StringBuilder();
        if (messages != null) {
            for (ChatMessage m : messages) {
                if (m != null && "system".equals(m.role) && m.content != null && !m.content.isBlank()) {
                    if (sys.length() > 0) sys.append("\n");
                    sys.append(m.content.trim());
                }
            }
        }
        // For example system messages "A" and "B " give
        // "<<<SYSTEM_PROMPT>>>\nA\nB\n<<<END_SYSTEM_PROMPT>>>\n"; with no non-blank system message
        // the block is empty and nothing is prefixed.
        String systemBlock = sys.length() == 0 ? "" : "<<<SYSTEM_PROMPT>>>\n" + sys + "\n<<<END_SYSTEM_PROMPT>>>\n";
        JsonArray out = new JsonArray();
        boolean userSeen = false;
        if (messages != null) {
            for (ChatMessage m : messages) {
                if (m == null || "system".equals(m.role)) continue;
                String content = m.content == null ? "" : m.content;
                if ("user".equals(m.role)) {
                    // Only the first user message carries the block; later user messages are sent
                    // unchanged.
                    if (!userSeen) { content = systemBlock + content; userSeen = true; }
                    out.add(textMessage("user", content, "question"));
                } else {
                    out.add(textMessage("assistant", content, "answer"));
                }
            }
        }
        // With only system messages, the request becomes a single user question such as the block
        // followed by "Hello".
        if (!userSeen) out.add(textMessage("user", systemBlock + "Hello", "question"));
        return out;
    }

    private static JsonObject textMessage(String role, String content, String type) {
        JsonObject jm = new JsonObject();
        jm.addProperty("role", role);
        jm.addProperty("content_type", "text");
        jm.addProperty("content", content);
        jm.addProperty("type", type);
        return jm;
    }

    @Override
    public CompletableFuture<Boolean> test() {
        if (!isConfigured()) return CompletableFuture.completedFuture(false);
        // Goes through sendChat, so the test never creates or updates a stored conversation.
        return sendChat(List.of(ChatMessage.user("ping"))).thenApply(r -> r != null && !r.hasError());
    }

    @Override
    public String provider() { return "coze"; }

    @Override
    public boolean isConfigured() { return !token().isBlank() && !botId().isBlank(); }

    @Override
    public void shutdown() {
        // In-flight requests may still finish; nothing new is accepted.
        executor.shutdown();
        http.shutdown();
        conversations.clear();
    }

    private String token() { return AISecrets.pick(secrets.getCozeToken(), HatateServerConfig.COZE_TOKEN.get()); }
    private String botId() { return AISecrets.pick(secrets.getCozeBotId(), HatateServerConfig.COZE_BOT_ID.get()); }
    private String userId() {
        String u = AISecrets.pick(secrets.getCozeUserId(), HatateServerConfig.COZE_USER_ID.get());
        // A blank user id becomes "hatate_user", so every request without one shares that id.
        return u.isBlank() ? "hatate_user" : u;
    }
    private String baseUrl() {
        String b = AISecrets.pick(secrets.getCozeBaseUrl(), HatateServerConfig.COZE_BASE_URL.get());
        return b.isBlank() ? DEFAULT_BASE : b;
    }

    private static String trimTrailSlash(String s) {
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == '/') i--;
        return s.substring(0, i);
    }

    private static JsonObject parseObject(String s) {
        try {
            JsonElement el = JsonParser.parseString(s);
            // Arrays, primitives and malformed text all give null instead of throwing, which the
            // callers treat as "no object".
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getAsString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key)) return null;
        JsonElement el = obj.get(key);
        if (el.isJsonNull()) return null;
        // A numeric value comes back as its text, e.g. code 4000 gives "4000", which is why the
        // stream check can compare codes with "0"; objects and arrays throw and give null.
        try { return el.getAsString(); } catch (Exception e) { return null; }
    }

    /**
     * {"code":4000,"msg":"bad"} gives "code=4000 bad"; otherwise the raw data.
     */
    private static String extractError(JsonObject obj, String fallback) {
        if (obj == null) return fallback;
        StringBuilder sb = new StringBuilder();
        if (obj.has("code")) sb.append("code=").append(getAsString(obj, "code")).append(' ');
        if (obj.has("msg")) sb.append(getAsString(obj, "msg"));
        String s = sb.toString().trim();
        // When neither code nor msg is present the raw text is returned, so the message is never
        // empty.
        return s.isEmpty() ? fallback : s;
    }
}
