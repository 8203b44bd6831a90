/*
 * Holds each player's task progress in a per-UUID cache that is loaded lazily from a JSON file and
 * written back only by save or flushAll. A record tracks completed task ids, the current stage
 * index per task, and objective counts keyed by task and stage. The static helpers read and change
 * a Data in memory, so callers must call save afterwards for the change to persist. startTask is
 * the one helper that saves by itself.
 */
package club.melvorio.mc.mamizou.storage;

import club.melvorio.mc.mamizou.util.ConfigPaths;
import club.melvorio.mc.mamizou.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Persist player progress in config dir. */
public final class PlayerProgressStorage {
    public static final class Data {
        public Set<String> completedTasks = new HashSet<>();
        // Current stage index per task
        public Map<String, Integer> activeStages = new HashMap<>();
        // Per-task, per-stage objective progress: key = taskId + ":" + stageIndex, value = typeId -> count
        public Map<String, Map<String, Integer>> objectiveProgress = new HashMap<>();
    }

    private static final Map<UUID, Data> CACHE = new HashMap<>();
    private static final Type DATA_TYPE = new TypeToken<Data>() {}.getType();

    private PlayerProgressStorage() {}

    public static Data get(ServerPlayer player) { return get(player.getUUID()); }

    public static synchronized Data get(UUID id) {
        // The first get for a UUID reads the file. Later calls return the same mutable object, and
        // entries are never removed here, so every caller shares one Data per player.
        return CACHE.computeIfAbsent(id, PlayerProgressStorage::load);
    }

    public static synchronized void save(UUID id) {
        Data data = CACHE.get(id);
        // A player never fetched through get has no entry, so nothing is written for them.
        if (data == null) return;
        Path path = ConfigPaths.playerProgress(id);
        try (Writer w = Files.newBufferedWriter(path)) {
            JsonUtils.GSON.toJson(data, w);
        } catch (Exception e) {
            Log.error("PlayerProgressStorage.save failed: {}", e.toString());
        }
    }

    public static synchronized void flushAll() { for (UUID id : CACHE.keySet()) save(id); }

    private static Data load(UUID id) {
        Path path = ConfigPaths.playerProgress(id);
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                Data d = JsonUtils.GSON.fromJson(r, DATA_TYPE);
                if (d != null) {
                    return d;
                }
            } catch (Exception e) {
                // Empty progress is used; the unreadable file is copied aside first, so the next save
                // does not lose it.
                Log.error("PlayerProgressStorage.load failed: {}", e.toString());
                JsonUtils.keepAside(path);
            }
        }
        return new Data();
    }

    // --- Helpers for stage/objective progress ---
    public static int getStageIndex(Data data, String taskId) {
        // A task with no recorded stage reads as stage 0, the same index that startTask records.
        return data.activeStages.getOrDefault(taskId, 0);
    }

    public static void setStageIndex(Data data, String taskId, int idx) {
        data.activeStages.put(taskId, idx);
    }

    public static Map<String, Integer> getObjectiveProgress(Data data, String taskId, int stageIdx) {
        // Returns the live inner map, creating and storing an empty one on first access, so
        // changing counts in it updates the Data directly.
        return data.objectiveProgress.computeIfAbsent(stageKey(taskId, stageIdx), k -> new HashMap<>());
    }

    public static void clearObjectiveProgress(Data data, String taskId, int stageIdx) {
        // Drops the whole typeId map for that stage, so a later getObjectiveProgress for it starts
        // empty again.
        data.objectiveProgress.remove(stageKey(taskId, stageIdx));
    }

    /**
     * For task "gather" at stage 2, the key is "gather:2".
     */
    public static String stageKey(String taskId, int stageIdx) {
        return taskId + ":" + stageIdx;
    }

    public static synchronized void startTask(UUID playerId, String taskId) {
        Data d = get(playerId);
        // A completed task is not restarted, and nothing is saved in that case.
        if (d.completedTasks.contains(taskId)) return;
        // Start at stage 0 unless a stage is already recorded
        d.activeStages.putIfAbsent(taskId, 0);
        save(playerId);
    }
}
