/*
 * Picks the AIApiClient for a config: provider COZE gets CozeApiClient, while a null config or any
 * other provider gets OpenAIApiClient.
 */
package club.melvorio.mc.mamizou.api;

import club.melvorio.mc.mamizou.storage.ApiConfigStorage;

import java.net.http.HttpClient;
import java.time.Duration;

/** Factory for creating provider specific AI client implementations. */
public final class AIApiFactory {
    private AIApiFactory() {}

    /**
     * Single HttpClient with a 10 s connect timeout, shared by every client created here.
     */
    private static final HttpClient SHARED = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public static AIApiClient create(ApiConfigStorage.ApiConfig cfg) {
        if (cfg == null) return new OpenAIApiClient(SHARED);
        if (cfg.provider == ApiConfigStorage.Provider.COZE) {
            return new CozeApiClient(SHARED);
        }
        return new OpenAIApiClient(SHARED);
    }
}
