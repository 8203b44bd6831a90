package club.melvorio.mc.mamizou.api;

import club.melvorio.mc.mamizou.api.model.AIRequest;
import club.melvorio.mc.mamizou.api.model.AIResponse;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;

import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous AI client abstraction.
 * Implementations must not block the calling thread.
 */
public interface AIApiClient {
    /** Performs an async chat completion request. Must never block the main client thread. */
    CompletableFuture<AIResponse> chatAsync(AIRequest request, ApiConfigStorage.ApiConfig cfg);
}
