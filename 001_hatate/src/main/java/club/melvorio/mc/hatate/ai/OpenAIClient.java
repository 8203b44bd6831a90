/*
 * Sends one non-streaming chat completion request per call to an OpenAI-compatible endpoint and
 * maps the reply or any failure to a ChatResponse. sendChat serializes a ChatRequest with Gson,
 * adds the authorization, organisation and extra headers, and sends it with the HttpClient built
 * at construction; parse turns the reply into either the deserialized ChatResponse or an error.
 * Key, base URL and model are looked up again on every call through key, baseUrl and model, so
 * changed settings apply to the next request; only the connect timeout is fixed when the client is
 * built.
 */
package club.melvorio.mc.hatate.ai;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.config.HatateServerConfig;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * OpenAI-compatible chat completions client (one non-streaming POST per request). Key, URL and
 * model come from AISecrets when set there, else from the server config.
 */
public class OpenAIClient implements AIClient {
    private static final String COMPLETIONS_PATH = "/chat/completions";

    private final AISecrets secrets;
    private final HttpClient http;
    private final Gson gson = new Gson();

    public OpenAIClient(AISecrets secrets) {
        this.secrets = secrets == null ? new AISecrets() : secrets;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(HatateServerConfig.AI_TIMEOUT_SECONDS.get()))
                .build();
    }

    @Override
    public CompletableFuture<ChatResponse> sendChat(List<ChatMessage> messages) {
        if (!isConfigured()) return CompletableFuture.completedFuture(ChatResponse.error("OpenAI not configured", "config"));
        ChatRequest req = new ChatRequest(model(), messages);
        // Settings from AISecrets win; max_tokens and temperature fall back to the config, the
        // other numbers are only sent when set.
        req.max_tokens = secrets.getOpenaiMaxTokens() != null ? secrets.getOpenaiMaxTokens() : HatateServerConfig.OPENAI_MAX_TOKENS.get();
        req.temperature = secrets.getOpenaiTemperature() != null ? secrets.getOpenaiTemperature() : HatateServerConfig.OPENAI_TEMPERATURE.get();
        req.top_p = secrets.getOpenaiTopP();
        req.presence_penalty = secrets.getOpenaiPresencePenalty();
        req.frequency_penalty = secrets.getOpenaiFrequencyPenalty();

        int timeout = HatateServerConfig.AI_TIMEOUT_SECONDS.get();
        HttpRequest.Builder b;
        try {
            b = HttpRequest.newBuilder(URI.create(endpoint()));
        } catch (IllegalArgumentException e) {
            // endpoint() is called again for the message, giving the same trimmed text that
            // failed.
            return CompletableFuture.completedFuture(ChatResponse.error("Bad OpenAI URL: " + endpoint(), "config"));
        }
        b.timeout(Duration.ofSeconds(timeout))
                .header("Authorization", "Bearer " + key())
                .header("Content-Type", "application/json");
        if (!secrets.getOpenaiOrg().isBlank()) b.header("OpenAI-Organization", secrets.getOpenaiOrg());
        // Extra headers are added after the standard ones; HttpRequest.Builder.header adds rather
        // than replaces, so a repeated name is sent twice.
        addExtraHeaders(b, secrets.getOpenaiExtraHeaders());
        HttpRequest httpReq = b.POST(HttpRequest.BodyPublishers.ofString(gson.toJson(req), StandardCharsets.UTF_8)).build();

        return http.sendAsync(httpReq, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(this::parse)
                .orTimeout(timeout, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    // Only a CompletionException is unwrapped: a failure from sendAsync or parse
                    // arrives wrapped, while the TimeoutException from orTimeout arrives directly.
                    Throwable c = ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex;
                    HatateMod.getLogger().warn("[Hatate] OpenAI request failed: {}", c.toString());
                    // HttpTimeoutException comes from the per-request timeout and TimeoutException
                    // from orTimeout; both are reported as the same "timeout" response.
                    if (c instanceof HttpTimeoutException || c instanceof TimeoutException) return ChatResponse.error("timeout", "timeout");
                    return ChatResponse.error(c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName(), "network");
                });
    }

    /**
     * A body carrying "error" or a non-2xx status gives an error response. For a non-2xx status
     * without an error message the message is "HTTP <status>".
     */
    private ChatResponse parse(HttpResponse<String> resp) {
        int status = resp.statusCode();
        ChatResponse cr = null;
        try {
            // A body that is not valid JSON leaves cr null, so an error status with an HTML page
            // still gives "HTTP <status>".
            cr = gson.fromJson(resp.body(), ChatResponse.class);
        } catch (Exception ignored) {
        }
        if (status < 200 || status >= 300) {
            // For example a 429 with {"error":{"message":"Rate limit","type":"rate"}} gives
            // message "Rate limit" and kind "rate"; a 429 without such a body gives "HTTP 429" and
            // "http_429".
            String msg = cr != null && cr.error != null && cr.error.message != null ? cr.error.message : "HTTP " + status;
            return ChatResponse.error(msg, cr != null && cr.error != null && cr.error.type != null ? cr.error.type : "http_" + status);
        }
        // Gson returns null for an empty body, so a 2xx reply with nothing in it ends here.
        if (cr == null) return ChatResponse.error("Invalid response body", "parse");
        return cr;
    }

    /**
     * One header per entry; entries are separated by ';' or new lines, and each is "Name: value"
     * (or "Name=value"). Malformed entries are skipped.
     */
    private void addExtraHeaders(HttpRequest.Builder b, String raw) {
        if (raw == null || raw.isBlank()) return;
        // For example "X-A: 1;X-B=2" adds X-A with value 1 and X-B with value 2; ':' is looked for
        // first, so "A=b:c" gives name "A=b" and value "c".
        for (String entry : raw.split("[;\\n]")) {
            int i = entry.indexOf(':');
            if (i < 0) i = entry.indexOf('=');
            // An entry with no separator, or one starting with it, has no name and is skipped.
            if (i <= 0) continue;
            String name = entry.substring(0, i).trim();
            String value = entry.substring(i + 1).trim();
            try {
                if (!name.isEmpty()) b.header(name, value);
            } catch (IllegalArgumentException e) {
                // HttpRequest.Builder rejects restricted names such as Host and invalid characters
                // with IllegalArgumentException; such an entry is logged and left out while the
                // rest are still added.
                HatateMod.getLogger().warn("[Hatate] Skipped extra header {}", name);
            }
        }
    }

    /**
     * A minimal request; true only when a reply without error comes back.
     */
    @Override
    public CompletableFuture<Boolean> test() {
        if (!isConfigured()) return CompletableFuture.completedFuture(false);
        return sendChat(List.of(ChatMessage.user("ping")))
                .thenApply(r -> r != null && !r.hasError());
    }

    @Override
    public String provider() { return "openai"; }

    @Override
    public boolean isConfigured() { return !key().isBlank() && !baseUrl().isBlank() && !model().isBlank(); }

    @Override
    public void shutdown() { http.shutdown(); }

    private String key() { return AISecrets.pick(secrets.getOpenaiKey(), HatateServerConfig.OPENAI_API_KEY.get()); }
    private String baseUrl() { return AISecrets.pick(secrets.getOpenaiBaseUrl(), HatateServerConfig.OPENAI_BASE_URL.get()); }
    private String model() { return AISecrets.pick(secrets.getOpenaiModel(), HatateServerConfig.OPENAI_MODEL.get()); }

    /**
     * The config default is the full endpoint; a base such as https://api.openai.com/v1 gets
     * /chat/completions appended.
     */
    private String endpoint() {
        String u = baseUrl();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u.endsWith(COMPLETIONS_PATH) ? u : u + COMPLETIONS_PATH;
    }
}
