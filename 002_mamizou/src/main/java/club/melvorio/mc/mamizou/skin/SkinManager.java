/*
 * Resolves a SkinData to a file path on a background task. It checks the skin cache first, then
 * picks a source-specific step by source type, and records any resulting file that exists in the
 * cache index. URL and player-name sources both end in an HTTP GET whose body is written to the
 * cache; the player-name step first asks MojangApiClient for the skin URL. Exceptions inside the
 * task are logged and become a null result rather than a failed future.
 */
package club.melvorio.mc.mamizou.skin;

import club.melvorio.mc.mamizou.mojang.MojangApiClient;
import club.melvorio.mc.mamizou.mojang.PlayerSkinInfo;
import club.melvorio.mc.mamizou.storage.SkinCacheStorage;
import club.melvorio.mc.mamizou.util.ConfigPaths;
import club.melvorio.mc.mamizou.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Skin loader orchestrator; resolves a SkinData to a cached file on disk. */
public final class SkinManager {
    private SkinManager() {}

    /**
     * One client is created once and shared by every download.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Load skin asynchronously and return the cached file path. */
    public static CompletableFuture<Path> loadSkinAsync(SkinData data) {
        Objects.requireNonNull(data);
        // supplyAsync without an executor runs on the common fork-join pool, so the blocking HTTP
        // send and file IO stay off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Attempt immediate cache hit
                Path cached = SkinCacheStorage.getCachedPath(data);
                // A cached entry counts only if its file still exists; a missing file falls
                // through to a fresh resolve.
                if (cached != null && Files.exists(cached)) return cached;

                // Otherwise resolve based on source type
                Path downloaded = switch (data.getSourceType()) {
                    case LOCAL_FILE -> resolveLocalFile(data.getValue());
                    case URL -> downloadToCache(data.getValue());
                    case PLAYER_NAME -> downloadFromMojang(data.getValue());
                };
                // Local files pass through SkinCacheStorage.put as well, so all three source types
                // are indexed the same way once resolved.
                if (downloaded != null && Files.exists(downloaded)) {
                    // Persist mapping in cache index
                    SkinCacheStorage.put(data, downloaded);
                    return downloaded;
                }
                return null;
            } catch (Exception e) {
                Log.error("SkinManager.loadSkinAsync failed: {}", e.toString());
                return null;
            }
        });
    }

    private static Path resolveLocalFile(String value) {
        Path p = Path.of(value);
        // An absolute value is used as given; a relative value such as "alice.png" is resolved
        // against ConfigPaths.skins() and normalized.
        if (!p.isAbsolute()) {
            // Try relative to skins directory
            p = ConfigPaths.skins().resolve(value).normalize();
        }
        if (Files.exists(p)) return p;
        return null;
    }

    private static Path downloadToCache(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).GET().build();
        HttpResponse<byte[]> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps only the hundreds digit, so any status from 200 to 299 passes,
        // while 404 gives 4 and returns null.
        if (resp.statusCode() / 100 != 2) return null;
        byte[] bytes = resp.body();
        if (bytes == null || bytes.length == 0) return null;
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            return SkinCacheStorage.writeToCache(in);
        } catch (Exception e) {
            // Any failure while writing the cache is rethrown as IOException, which the caller's
            // catch turns into a null result.
            throw new IOException(e);
        }
    }

    private static Path downloadFromMojang(String playerName) throws IOException, InterruptedException {
        PlayerSkinInfo info = MojangApiClient.getPlayerSkinInfo(playerName);
        if (info == null || info.getSkinUrl() == null) return null;
        return downloadToCache(info.getSkinUrl());
    }
}
