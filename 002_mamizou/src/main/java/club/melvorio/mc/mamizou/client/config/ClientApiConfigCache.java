package club.melvorio.mc.mamizou.client.config;

import club.melvorio.mc.mamizou.storage.ApiConfigStorage;

/**
 * Client cache for the configured provider; falls back to OPENAI on unknown names.
 */
public final class ClientApiConfigCache {
  private static ApiConfigStorage.Provider provider = ApiConfigStorage.Provider.OPENAI;
  private ClientApiConfigCache() {}
  public static void updateProvider(String name) {
    // Any failure falls back to OPENAI, including a null name or an unknown constant, instead of
    // keeping the previous value.
    try { provider = ApiConfigStorage.Provider.valueOf(name); } catch (Exception ignored) { provider = ApiConfigStorage.Provider.OPENAI; }
  }
  public static ApiConfigStorage.Provider getProvider() { return provider; }
}
