/*
 * Saves and loads the mod's state as indented JSON files in a hatate_data folder under the game
 * directory. The state covers regions, per-player mode flags, two sets of per-player cooldown
 * timestamps, and an AISecrets object. Every load goes through readJson, which hands back the
 * caller's default when the file is absent, parses to null, or fails to read; a failure is also
 * logged. JSON object keys are strings, so maps keyed by UUID are written with string keys and
 * turned back into UUIDs on load. Every save goes through writeJson, which creates the folder,
 * copies the current file to a .bak sibling, then overwrites it, logging rather than throwing on
 * failure.
 */
package club.melvorio.mc.hatate.data;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.ai.AISecrets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

public class DataManager {

    /**
     * Resolved once when the instance is built, so every file path below is fixed for this
     * instance's lifetime.
     */
    private final Path baseDir = FMLPaths.GAMEDIR.get().resolve("hatate_data");
    private final Path regionsFile = baseDir.resolve("regions.json");
    private final Path playerModesFile = baseDir.resolve("player_modes.json");
    private final Path playerRegionCooldownsFile = baseDir.resolve("player_region_cooldowns.json");
    private final Path playerCameraCooldownsFile = baseDir.resolve("player_camera_cooldowns.json");
    private final Path aiSecretsFile = baseDir.resolve("ai_secrets.json");

    /**
     * serializeNulls writes null fields as explicit JSON nulls instead of omitting them, and
     * pretty printing indents the output.
     */
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    public Path getBaseDir() {
        return baseDir;
    }

    /**
     * Only writeJson calls this, so reading never creates the folder; createDirectories also
     * creates any missing parent folders.
     */
    private void ensureDir() throws IOException {
        if (!Files.exists(baseDir)) {
            Files.createDirectories(baseDir);
        }
    }

    // ========== 读取 ==========
    public Map<String, Region> loadRegions() {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds Region values
        // rather than plain maps. Keys come back exactly as written; RegionManager.loadRegions
        // lowercases them.
        return readJson(regionsFile, new TypeToken<Map<String, Region>>() {
        }.getType(), new HashMap<>());
    }

    public Map<UUID, Boolean> loadPlayerModes() {
        // A key that is not a valid UUID, such as "abc", makes UUID.fromString throw; that key is
        // dropped without any log while the other entries still load.
        Map<String, Boolean> raw = readJson(playerModesFile, new TypeToken<Map<String, Boolean>>() {
        }.getType(), new HashMap<>());
        Map<UUID, Boolean> r = new HashMap<>();
        raw.forEach((k, v) -> {
            try {
                r.put(UUID.fromString(k), v);
            } catch (Exception ignored) {
            }
        });
        return r;
    }

    public Map<UUID, Map<String, Long>> loadRegionCooldowns() {
        Map<String, Map<String, Long>> raw = readJson(playerRegionCooldownsFile,
                new TypeToken<Map<String, Map<String, Long>>>() {
                }.getType(), new HashMap<>());
        Map<UUID, Map<String, Long>> r = new HashMap<>();
        raw.forEach((k, v) -> {
            try {
                // Each inner map is copied into a new HashMap, so the result shares no map with
                // the parsed structure.
                r.put(UUID.fromString(k), new HashMap<>(v));
            } catch (Exception ignored) {
            }
        });
        return r;
    }

    public Map<UUID, Map<String, Long>> loadCameraCooldowns() {
        Map<String, Map<String, Long>> raw = readJson(playerCameraCooldownsFile,
                new TypeToken<Map<String, Map<String, Long>>>() {
                }.getType(), new HashMap<>());
        Map<UUID, Map<String, Long>> r = new HashMap<>();
        raw.forEach((k, v) -> {
            try {
                r.put(UUID.fromString(k), new HashMap<>(v));
            } catch (Exception ignored) {
            }
        });
        return r;
    }

    public AISecrets loadAISecrets() {
        AISecrets s = readJson(aiSecretsFile, AISecrets.class,
                new AISecrets());
        return s == null ? new AISecrets() : s;
    }

    /**
     * The Type overload serves the generic maps and the Class overload below serves AISecrets.
     * Catching Exception means malformed JSON, JSON of the wrong shape such as an array, and I/O
     * errors all produce defVal plus one log line with the file name.
     */
    private <T> T readJson(Path path, Type type, T defVal) {
        if (!Files.exists(path)) return defVal;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, and that case is mapped to defVal as well.
            T val = gson.fromJson(r, type);
            return val == null ? defVal : val;
        } catch (Exception e) {
            HatateMod.getLogger().error("Read failed {}: {}", path.getFileName(), e.getMessage());
            return defVal;
        }
    }

    private <T> T readJson(Path path, Class<T> cls, T defVal) {
        if (!Files.exists(path)) return defVal;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            T val = gson.fromJson(r, cls);
            return val == null ? defVal : val;
        } catch (Exception e) {
            HatateMod.getLogger().error("Read failed {}: {}", path.getFileName(), e.getMessage());
            return defVal;
        }
    }

    // ========== 写入 ==========
    public void saveRegions(Map<String, Region> data) {
        writeJson(regionsFile, data);
    }

    public void savePlayerModes(Map<UUID, Boolean> modes) {
        // The LinkedHashMap writes entries in the order they are copied from modes.
        Map<String, Boolean> raw = new LinkedHashMap<>();
        modes.forEach((k, v) -> raw.put(k.toString(), v));
        writeJson(playerModesFile, raw);
    }

    public void saveRegionCooldowns(Map<UUID, Map<String, Long>> cooldowns) {
        Map<String, Map<String, Long>> raw = new LinkedHashMap<>();
        // Inner maps are copied too, so serialization reads private copies rather than maps the
        // caller may still be changing.
        cooldowns.forEach((k, v) -> raw.put(k.toString(), new LinkedHashMap<>(v)));
        writeJson(playerRegionCooldownsFile, raw);
    }

    public void saveCameraCooldowns(Map<UUID, Map<String, Long>> cooldowns) {
        Map<String, Map<String, Long>> raw = new LinkedHashMap<>();
        cooldowns.forEach((k, v) -> raw.put(k.toString(), new LinkedHashMap<>(v)));
        writeJson(playerCameraCooldownsFile, raw);
    }

    public void saveAISecrets(AISecrets secrets) {
        writeJson(aiSecretsFile, secrets);
    }

    /**
     * The document is written to the target path itself; no temporary file is involved.
     */
    private void writeJson(Path path, Object data) {
        try {
            ensureDir();
            // Before overwriting, the old content is copied to a sibling such as regions.json.bak,
            // replacing any earlier backup. A failed copy is ignored, so it does not stop the
            // write.
            if (Files.exists(path)) {
                Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");
                try {
                    Files.copy(path, bak, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {
                }
            }
            // TRUNCATE_EXISTING removes the old bytes, so a shorter new document leaves no tail of
            // the old one behind.
            try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                gson.toJson(data, w);
            }
        } catch (Exception e) {
            // This also catches errors from ensureDir; callers get no return value or exception
            // signalling the failure.
            HatateMod.getLogger().error("Write failed {}: {}", path.getFileName(), e.getMessage());
        }
    }
}
