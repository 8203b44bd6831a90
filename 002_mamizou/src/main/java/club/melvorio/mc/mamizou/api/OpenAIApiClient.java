/*
 * Sends a chat request to an OpenAI-compatible endpoint on the shared AI executor and returns the
 * first choice's text. chatAsync wraps executeWithRetry, which calls doSingleCall up to twice.
 * doSingleCall builds the URL and JSON body, sends it, and signals failure by throwing Retryable
 * or NonRetryable, each carrying the AIErrorType that becomes the error response. Only a Retryable
 * on the first attempt leads to a second call.
 */
package club.melvorio.mc.mamizou.api;

import club.melvorio.mc.mamizou.api.internal.AIErrorType;
import club.melvorio.mc.mamizou.api.internal.AIExecutors;
import club.melvorio.mc.mamizou.api.internal.AIResponseModels;
import club.melvorio.mc.mamizou.api.model.AIRequest;
import club.melvorio.mc.mamizou.api.model.AIResponse;
import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.storage.JsonUtils;
import club.melvorio.mc.mamizou.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Async OpenAI-compatible client:
 *  - Bounded timeout (30s per attempt).
 *  - Retries network, timeout, 5xx and empty-body failures once.
 */
public class OpenAIApiClient implements AIApiClient {
    private final HttpClient http;
    /**
     * Per-attempt limit in seconds for the HTTP request; chatAsync allows twice this for the whole
     * call.
     */
    private static final int TIMEOUT_SECONDS = 30;

    public OpenAIApiClient(HttpClient http) { this.http = http; }

    @Override
    public CompletableFuture<AIResponse> chatAsync(AIRequest request, ApiConfigStorage.ApiConfig config) {
        // The overall limit covers both attempts of 30 s each, so the retry has its time. Any exceptional
        // completion is reported as TIMEOUT.
        return CompletableFuture.supplyAsync(() -> executeWithRetry(request, config), AIExecutors.EXECUTOR)
                .orTimeout(TIMEOUT_SECONDS * 2L, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    Log.error("ai.chat.timeout model={} ex={}", safeModel(config), ex.toString());
                    return AIResponse.error(AIErrorType.TIMEOUT, "AI request timeout");
                });
    }

    private AIResponse executeWithRetry(AIRequest req, ApiConfigStorage.ApiConfig cfg) {
        // Counts calls to doSingleCall: a Retryable on attempt 1 loops once more, while one on
        // attempt 2 is returned as an error response with the exception's type and message.
        int attempts = 0;
        while (true) {
            attempts++;
            Instant start = Instant.now();
            try {
                AIResponse r = doSingleCall(req, cfg);
                if (r.errorType != AIErrorType.NONE) return r; // error response
                // Elapsed milliseconds are measured from this attempt's start, not from the first
                // attempt.
                Log.debug("ai.chat.success model={} attempt={} ms={}", safeModel(cfg), attempts, System.currentTimeMillis() - start.toEpochMilli());
                return r;
            } catch (Retryable e) {
                Log.warn("ai.chat.retryable type={} attempt={} msg={}", e.type, attempts, e.getMessage());
                if (attempts >= 2) return AIResponse.error(e.type, e.getMessage());
                // else loop once more
            } catch (NonRetryable e) {
                Log.warn("ai.chat.nonretryable type={} attempt={} msg={}", e.type, attempts, e.getMessage());
                return AIResponse.error(e.type, e.getMessage());
            } catch (Exception e) {
                Log.error("ai.chat.unexpected attempt={} ex={}", attempts, e.toString());
                return AIResponse.error(AIErrorType.UNKNOWN, "AI unexpected error");
            }
        }
    }

    private AIResponse doSingleCall(AIRequest req, ApiConfigStorage.ApiConfig cfg) throws Retryable, NonRetryable {
        // A blank or missing base uses the default host; trailing slashes are then stripped, so
        // host/v1// becomes host/v1.
        String base = (cfg != null && cfg.base_url != null && !cfg.base_url.isBlank()) ? cfg.base_url.trim() : "https://api.openai.com";
        while (base.endsWith("/")) base = base.substring(0, base.length()-1);
        String finalEndpoint;
        // A base already ending in a known chat or responses path is used as the full URL;
        // otherwise provider_path, or the default chat completions path, is appended with a
        // leading slash added, so chat becomes /chat.
        if (endsWithKnownEndpoint(base)) {
            finalEndpoint = base;
        } else {
            String path = cfg == null ? "" : cfg.provider_path;
            if (path == null || path.isBlank()) path = "/v1/chat/completions";
            if (!path.startsWith("/")) path = "/" + path;
            finalEndpoint = base + path;
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", cfg != null && cfg.model != null && !cfg.model.isBlank() ? cfg.model : "gpt-3.5-turbo");
        JsonArray arr = new JsonArray();
        for (ChatMessage m : req.messages()) {
            JsonObject jm = new JsonObject();
            // The role is sent as the enum constant's name, and the content as is, so a null
            // content becomes JSON null.
            jm.addProperty("role", m.getRole().name());
            jm.addProperty("content", m.getContent());
            arr.add(jm);
        }
        body.add("messages", arr);
        // max_tokens is sent only in SUGGESTIONS mode, defaulting to 128; other modes leave the
        // length to the server.
        if (req.mode() == AIRequest.Mode.SUGGESTIONS) {
            body.addProperty("max_tokens", req.maxTokens() != null ? req.maxTokens() : 128);
        }
        HttpRequest httpReq = HttpRequest.newBuilder(URI.create(finalEndpoint))
                .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .header("Authorization", "Bearer " + (cfg == null ? "" : cfg.api_key))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            HttpResponse<String> resp = http.send(httpReq, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            if (code < 200 || code >= 300) {
                String codeMsg = "HTTP " + code;
                // 5xx statuses are retried; any other non-2xx, such as 401 or 404, fails at once.
                if (code >= 500) throw new Retryable(AIErrorType.HTTP, codeMsg); else throw new NonRetryable(AIErrorType.HTTP, codeMsg);
            }
            String json = resp.body();
            if (json == null || json.isBlank()) throw new Retryable(AIErrorType.HTTP, "Empty body");
            try {
                AIResponseModels.ChatResponse parsed = JsonUtils.GSON.fromJson(json, AIResponseModels.ChatResponse.class);
                String content = "";
                // The first choice's non-blank message content is the answer; missing choices or
                // content give an empty-string success, with no suggestions and the raw JSON kept.
                if (parsed != null && parsed.choices != null && !parsed.choices.isEmpty()) {
                    AIResponseModels.Message msg = parsed.choices.getFirst().message;
                    if (msg != null && msg.content != null && !msg.content.isBlank()) content = msg.content;
                }
                return AIResponse.success(content, List.of(), json);
            } catch (JsonSyntaxException jse) {
                // Malformed JSON is not retried.
                throw new NonRetryable(AIErrorType.PARSE, "Parse error");
            }
        } catch (NonRetryable | Retryable e) {
            throw e;
        } catch (HttpTimeoutException te) {
            throw new Retryable(AIErrorType.TIMEOUT, "Request timeout");
        } catch (Exception ex) {
            if (ex instanceof IOException) throw new Retryable(AIErrorType.NETWORK, "Network error");
            // The interrupt flag is restored before the retryable failure is thrown.
            if (ex instanceof InterruptedException) { Thread.currentThread().interrupt(); throw new Retryable(AIErrorType.NETWORK, "Interrupted"); }
            throw new NonRetryable(AIErrorType.UNKNOWN, "Unexpected error");
        }
    }

    /**
     * Suffix match on the slash-trimmed base, so a base given with a trailing slash still matches.
     */
    private boolean endsWithKnownEndpoint(String base) {
        return base.endsWith("/chat/completions") || base.endsWith("/v1/chat/completions") || base.endsWith("/responses") || base.endsWith("/v1/responses");
    }
    private String safeModel(ApiConfigStorage.ApiConfig cfg) { return cfg == null ? "null" : cfg.model; }

    /**
     * Carries the AIErrorType for the error response; executeWithRetry retries only this exception
     * type, and only once.
     */
    private static class Retryable extends Exception { final AIErrorType type; Retryable(AIErrorType type, String msg){ super(msg); this.type=type; } }
    private static class NonRetryable extends Exception { final AIErrorType type; NonRetryable(AIErrorType type, String msg){ super(msg); this.type=type; } }
}
