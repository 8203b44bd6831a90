/*
 * Sends the chat history to a Coze bot over the v3 streaming chat endpoint and folds the streamed
 * events into one AIResponse. chatAsync runs executeStreamingChat on the shared AI executor under
 * a 45 s limit. That method checks the config, folds system messages into the first user message
 * and posts the request. It then reads the event stream line by line. Answer deltas are
 * concatenated, follow-up suggestions are collected, and error or failure events end the read
 * early; every non-blank line read is kept and returned alongside the answer.
 */
package club.melvorio.mc.mamizou.api;

import club.melvorio.mc.mamizou.api.internal.AIErrorType;
import club.melvorio.mc.mamizou.api.internal.AIExecutors;
import club.melvorio.mc.mamizou.api.model.AIRequest;
import club.melvorio.mc.mamizou.api.model.AIResponse;
import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Coze 官方 v3 Chat API 客户端 (流式事件解析)。
 * 使用: POST {base}/v3/chat
 * 返回 Server-Sent Events 风格事件。
 */
public class CozeApiClient implements AIApiClient {
    private final HttpClient http;
    /**
     * Seconds used both for the HTTP request and for the whole async task, so a slow stream can be
     * cut off by either limit.
     */
    private static final int TIMEOUT_SECONDS = 45;
    /**
     * Character cap on the merged system text, applied before the marker wrapper is added.
     */
    private static final int SYSTEM_BLOCK_MAX = 4000; // 额外保护

    public CozeApiClient(HttpClient http) {
        this.http = http;
    }

    @Override
    public CompletableFuture<AIResponse> chatAsync(AIRequest request, ApiConfigStorage.ApiConfig cfg) {
        // orTimeout fails the future after 45 s, and exceptionally turns that or any other
        // exception from the worker into a TIMEOUT error response, so the returned future
        // completes with an AIResponse instead of exceptionally.
        return CompletableFuture.supplyAsync(() -> executeStreamingChat(request, cfg), AIExecutors.EXECUTOR)
                .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    Log.error("coze.chat.timeout bot={} ex={}", safeBot(cfg), ex.toString());
                    return AIResponse.error(AIErrorType.TIMEOUT, "Coze request timeout");
                });
    }

    private AIResponse executeStreamingChat(AIRequest req, ApiConfigStorage.ApiConfig cfg) {
        // Config checks return HTTP-typed errors before any network work; the bot id is read from
        // the model field.
        if (cfg == null || cfg.api_key == null || cfg.api_key.isBlank()) return AIResponse.error(AIErrorType.HTTP, "Missing Coze API key");
        if (cfg.model == null || cfg.model.isBlank()) return AIResponse.error(AIErrorType.HTTP, "Coze bot_id (use model field) is empty");
        // A blank base falls back to the default host; otherwise trailing slashes are stripped so
        // the path join yields a single slash.
        String base = cfg.base_url == null || cfg.base_url.isBlank() ? "https://api.coze.cn" : trimTrailSlash(cfg.base_url);
        String endpoint = base + "/v3/chat"; // 文档路径
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("bot_id", cfg.model.trim());
        // Fixed user id; streaming is requested because the response is parsed below as event: and
        // data: lines.
        reqBody.addProperty("user_id", "mamizou_user");
        reqBody.addProperty("stream", true);
        reqBody.addProperty("auto_save_history", true);
        // 提取 system 消息内容，合并后注入首条用户消息
        StringBuilder sysJoin = new StringBuilder();
        // First pass: joins every non-blank system message, trimmed, with newlines, keeping their
        // order.
        List<ChatMessage> all = req.messages();
        if (all != null) {
            for (ChatMessage m : all) {
                if (m != null && m.getRole() == ChatMessage.Role.system) {
                    String c = m.getContent();
                    if (c != null && !c.isBlank()) {
                        if (sysJoin.length() > 0) sysJoin.append("\n");
                        sysJoin.append(c.trim());
                    }
                }
            }
        }
        String systemBlock = "";
        if (sysJoin.length() > 0) {
            systemBlock = sysJoin.toString();
            // Example: 4500 characters of system text keep the first 4000 plus the truncation
            // suffix, and the markers are then added around that, so the final block can exceed
            // 4000.
            if (systemBlock.length() > SYSTEM_BLOCK_MAX) {
                systemBlock = systemBlock.substring(0, SYSTEM_BLOCK_MAX) + "...(truncated)";
            }
            // 加一层标记，便于后台提示词读取识别
            systemBlock = "<<<SYSTEM_PROMPT>>>\n" + systemBlock + "\n<<<END_SYSTEM_PROMPT>>>\n"; // 额外分隔便于模型区分
        }
        JsonArray additional = new JsonArray();
        // 按序构建：user/assistant；第一个 user 注入 system 文本；不插入独立 system 条目
        boolean firstUserInjected = false;
        if (all != null) {
            for (ChatMessage m : all) {
                if (m == null) continue;
                ChatMessage.Role r = m.getRole();
                if (r == ChatMessage.Role.system) continue; // 跳过真实 system（已合并）
                JsonObject jm = new JsonObject();
                if (r == ChatMessage.Role.user) {
                    jm.addProperty("role", "user");
                    String content = m.getContent() == null ? "" : m.getContent();
                    // Only the first user message gets the system block prepended; later user
                    // messages are sent unchanged.
                    if (!firstUserInjected) {
                        if (!systemBlock.isEmpty()) {
                            content = systemBlock + content; // 将 system 抬到首条用户消息
                        }
                        firstUserInjected = true;
                    }
                    jm.addProperty("content_type", "text");
                    jm.addProperty("content", content);
                    jm.addProperty("type", "question");
                } else {
                    jm.addProperty("role", "assistant");
                    jm.addProperty("content_type", "text");
                    jm.addProperty("content", m.getContent() == null ? "" : m.getContent());
                    jm.addProperty("type", "answer");
                }
                additional.add(jm);
            }
        }
        // If no user message was present, for example a history of only system text, a synthetic
        // user question is appended so the request still carries the system block.
        if (!firstUserInjected) {
            // 没有真实用户消息时构造最小用户消息
            JsonObject fallback = new JsonObject();
            fallback.addProperty("role", "user");
            fallback.addProperty("content_type", "text");
            String baseContent = "Hello";
            fallback.addProperty("content", systemBlock.isEmpty() ? baseContent : systemBlock + baseContent);
            fallback.addProperty("type", "question");
            additional.add(fallback);
        }
        reqBody.add("additional_messages", additional);

        // The same 45 s limit is set on the request itself, and the key is trimmed before use.
        HttpRequest httpReq = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .header("Authorization", "Bearer " + cfg.api_key.trim())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(reqBody.toString()))
                .build();
        HttpResponse<InputStream> resp;
        try {
            resp = http.send(httpReq, HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException te) {
            return AIResponse.error(AIErrorType.TIMEOUT, "Coze timeout");
        } catch (Exception e) {
            if (e instanceof IOException) return AIResponse.error(AIErrorType.NETWORK, "Network error");
            return AIResponse.error(AIErrorType.UNKNOWN, "Unexpected error");
        }
        int status = resp.statusCode();
        // A non-2xx status returns without reading the body, which is closed to free the connection.
        if (status < 200 || status >= 300) {
            try { resp.body().close(); } catch (Exception ignored) {}
            return AIResponse.error(AIErrorType.HTTP, "HTTP " + status);
        }
        // Stream state: raw lines for the response, the concatenated answer, follow-up
        // suggestions, and the first error, which stops the read.
        StringBuilder rawEvents = new StringBuilder();
        StringBuilder answerBuilder = new StringBuilder();
        List<String> suggestionCollector = new ArrayList<>();
        boolean gotFinalAnswer = false;
        String errorMsg = null;
        AIErrorType errorType = AIErrorType.NONE;
        // Lines are read as UTF-8, and each data line is interpreted against the most recent event
        // line, which stays current until another event line arrives.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
            String line;
            String currentEvent = null;
            while ((line = br.readLine()) != null) {
                // Blank separator lines are dropped, so they neither reset the current event nor
                // appear in the raw log.
                if (line.isBlank()) continue; // heartbeat / blank line
                rawEvents.append(line).append("\n");
                if (line.startsWith("event:")) {
                    currentEvent = line.substring("event:".length()).trim();
                } else if (line.startsWith("data:")) {
                    String data = line.substring("data:".length()).trim();
                    // A [DONE] payload ends the read whatever the current event is.
                    if ("[DONE]".equalsIgnoreCase(data)) break; // v3 chat 结束
                    JsonObject obj = null;
                    // Payloads that are not JSON objects leave obj null; they can still end the
                    // read as an error event, with the raw text as the message.
                    try {
                        JsonElement el = JsonParser.parseString(data);
                        if (el.isJsonObject()) obj = el.getAsJsonObject();
                    } catch (Exception ignore) {}
                    if ("error".equals(currentEvent)) {
                        errorType = AIErrorType.HTTP;
                        errorMsg = extractError(obj, data);
                        break;
                    }
                    if (currentEvent != null && currentEvent.startsWith("conversation.")) {
                        if (currentEvent.equals("conversation.message.delta") || currentEvent.equals("conversation.message.completed")) {
                            if (obj != null) {
                                String role = getAsString(obj, "role");
                                String type = getAsString(obj, "type");
                                String contentType = getAsString(obj, "content_type");
                                String content = getAsString(obj, "content");
                                // Only assistant text answers with non-blank content count toward
                                // the reply; a delta appends its chunk, so chunks A then B become
                                // AB.
                                if ("assistant".equals(role) && "text".equals(contentType) && "answer".equals(type) && content != null && !content.isBlank()) {
                                    if (currentEvent.endsWith("delta")) {
                                        answerBuilder.append(content); // delta chunk append directly
                                    } else if (currentEvent.endsWith("completed")) {
                                        // completed 事件也包含最终 content，若尚未累积 delta 内容则使用该 content
                                        gotFinalAnswer = true;
                                        if (answerBuilder.length() == 0) answerBuilder.append(content); // fallback
                                    }
                                } else if ("assistant".equals(role) && "follow_up".equals(type) && content != null && !content.isBlank()) {
                                    suggestionCollector.add(content);
                                }
                            }
                        } else if (currentEvent.equals("conversation.chat.failed")) {
                            if (obj != null) {
                                JsonObject lastError = obj.getAsJsonObject("last_error");
                                if (lastError != null) {
                                    errorMsg = getAsString(lastError, "msg");
                                    if (errorMsg == null || errorMsg.isBlank()) errorMsg = "Chat failed";
                                } else {
                                    errorMsg = "Chat failed";
                                }
                                errorType = AIErrorType.HTTP;
                                break;
                            }
                        } else if (currentEvent.equals("conversation.chat.completed")) {
                            if (!gotFinalAnswer) {
                                // 若没有 completed message 事件，保持已累积 delta 内容
                                gotFinalAnswer = true;
                            }
                        } else if (currentEvent.equals("done")) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception readErr) {
            if (errorType == AIErrorType.NONE) return AIResponse.error(AIErrorType.UNKNOWN, "Stream read failure");
        }
        if (errorType != AIErrorType.NONE) {
            return AIResponse.error(errorType, errorMsg == null ? "Coze error" : errorMsg);
        }
        // Success needs no answer text: with no matching answer events the result is an empty
        // string plus any suggestions and the raw event log.
        String finalText = answerBuilder.toString().trim();
        return AIResponse.success(finalText, suggestionCollector, rawEvents.toString());
    }

    /**
     * Removes every trailing slash, so abc// becomes abc; a string without one is returned as is.
     */
    private String trimTrailSlash(String s) {
        if (s == null) return "";
        int i = s.length();
        while (i > 0 && s.charAt(i-1) == '/') i--;
        return i == s.length() ? s : s.substring(0, i);
    }
    private String safeBot(ApiConfigStorage.ApiConfig cfg) { return cfg == null ? "null" : (cfg.model == null ? "null" : cfg.model); }

    /**
     * Returns null when the key is absent, holds JSON null, or Gson cannot render it as a string,
     * for example a nested object.
     */
    private String getAsString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key)) return null;
        JsonElement el = obj.get(key);
        if (el.isJsonNull()) return null;
        try { return el.getAsString(); } catch (Exception e) { return null; }
    }
    /**
     * Builds code=C followed by the message from the error object, so code 7 and msg bad give
     * code=7 bad; with neither field, or no parsed object, the raw data text is returned.
     */
    private String extractError(JsonObject obj, String fallback) {
        if (obj == null) return fallback;
        StringBuilder sb = new StringBuilder();
        if (obj.has("code")) sb.append("code=").append(getAsString(obj,"code")).append(' ');
        if (obj.has("msg")) sb.append(getAsString(obj,"msg"));
        String s = sb.toString().trim();
        return s.isEmpty()? fallback : s;
    }
}
