/*
 * Builds every file and directory path the mod stores under the game's config directory, inside a
 * mamizou folder. Each accessor goes through root(), which creates that folder if it is missing.
 * Accessors that use a subfolder create it as well, so callers can write to the returned path
 * directly.
 */
package club.melvorio.mc.mamizou.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Centralised helper for deriving all on-disk file locations.
 *
 * <p>All paths live under {@code config/mamizou/}.</p>
 *
 * <p>This class only handles path generation and ensures the directories exist.</p>
 */
public final class ConfigPaths {
    private static final String ROOT = "mamizou";

    private ConfigPaths() {
    }

    public static Path root() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve(ROOT);
        ensure(dir);
        return dir;
    }

    /**
     * Gives one file per NPC and player. For example, npcId "guide" gives
     * mamizou/conversations/guide/<player uuid>.json, with npcId used as a path segment unchanged.
     */
    public static Path conversations(String npcId, UUID player) {
        Path dir = root().resolve("conversations").resolve(npcId);
        ensure(dir);
        return dir.resolve(player + ".json");
    }

    public static Path apiConfig() {
        Path dir = root();
        ensure(dir);
        return dir.resolve("api_config.json");
    }

    public static Path tasks() {
        Path dir = root();
        ensure(dir);
        return dir.resolve("tasks.json");
    }

    public static Path playerProgress(UUID player) {
        Path dir = root().resolve("player_progress");
        ensure(dir);
        return dir.resolve(player + ".json");
    }

    /**
     * Unlike the other accessors, this returns the directory itself rather than a file inside it.
     */
    public static Path skins() {
        Path dir = root().resolve("skins");
        ensure(dir);
        return dir;
    }

    public static Path skinCache() {
        Path dir = root();
        ensure(dir);
        return dir.resolve("skin_cache.json");
    }

    public static Path npcs() {
        Path dir = root();
        ensure(dir);
        return dir.resolve("npcs.json");
    }

    /**
     * Creation failures are only logged, not thrown, so the returned path may point into a
     * directory that does not exist, and a later write there fails.
     */
    private static void ensure(Path dir) {
        try {
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
                Log.debug("Created config directory: {}", dir);
            }
        } catch (Exception e) {
            Log.error("Failed to create config directory {}: {}", dir, e.toString());
        }
    }
}
