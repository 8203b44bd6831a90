/*
 * Maps a skin's source type, model type and value to an absolute file path, kept in a map that is
 * loaded once and then mirrored to a JSON file. Lookups and puts load the file on first use, and
 * each put rewrites the whole file. writeToCache copies a stream into a new, uniquely named PNG
 * under the skins directory and returns its path, which a caller can then record with put.
 */
package club.melvorio.mc.mamizou.storage;

import club.melvorio.mc.mamizou.skin.SkinData;
import club.melvorio.mc.mamizou.util.ConfigPaths;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class SkinCacheStorage {
    private SkinCacheStorage() {}

    private static Map<String, String> cache;

    /**
     * Any read or parse error is swallowed and leaves the map empty; because cache is then
     * non-null, the file is not read again for the rest of the run.
     */
    private static void ensureLoaded() {
        if (cache != null) return;
        cache = new HashMap<>();
        var path = ConfigPaths.skinCache();
        try {
            if (Files.exists(path)) {
                try (var r = Files.newBufferedReader(path)) {
                    Map<String, String> m = JsonUtils.GSON.fromJson(r, Map.class);
                    if (m != null) cache.putAll(m);
                }
            }
        } catch (Exception ignored) {}
    }

    private static void save() {
        var path = ConfigPaths.skinCache();
        try {
            Files.createDirectories(path.getParent());
            try (var w = Files.newBufferedWriter(path)) {
                JsonUtils.GSON.toJson(cache, w);
            }
        } catch (Exception ignored) {}
    }

    public static Path getCachedPath(SkinData data) {
        ensureLoaded();
        String v = cache.get(keyOf(data));
        return v == null ? null : Path.of(v);
    }

    public static void put(SkinData data, Path file) {
        ensureLoaded();
        cache.put(keyOf(data), file.toAbsolutePath().toString());
        save();
    }

    public static Path writeToCache(InputStream in) throws Exception {
        Path dir = ConfigPaths.skins();
        Files.createDirectories(dir);
        Path file = Files.createTempFile(dir, "skin_", ".png");
        try (OutputStream out = Files.newOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    /**
     * Two skins share a path only when all three parts match, e.g. source "A", model "B" and value
     * "C" give the key "A|B|C".
     */
    private static String keyOf(SkinData d) {
        return d.getSourceType() + "|" + d.getModelType() + "|" + d.getValue();
    }
}
