/*
 * Keeps task definitions from the tasks JSON file in an id-keyed, insertion-ordered cache behind
 * synchronized methods. loadAll reads the file only when the cache is empty or marked dirty by
 * invalidate. putAndSave and removeAndSave change the loaded map and pass it to saveAll, which
 * writes the file and rebuilds the cache. Stages hold objectives both as a list and as a single
 * older-format map, and loading and saving convert between the two.
 */
package club.melvorio.mc.mamizou.storage;

import club.melvorio.mc.mamizou.util.ConfigPaths;
import club.melvorio.mc.mamizou.util.Log;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TaskStorage {
    private TaskStorage(){}

    public static final class TaskDef {
        public String id;
        public String display;
        public List<String> prerequisites = new ArrayList<>();
        public boolean isMultiNPC = false;
        public Map<String,Object> rewards = new LinkedHashMap<>();
        public List<StageDef> stages = new ArrayList<>();
    }

    public static final class StageDef {
        public String npc;
        public String display;
        public String response;
        @Deprecated
        public Map<String,Object> objective = new LinkedHashMap<>(); // 兼容旧版 JSON
        public List<Map<String,Object>> objectives = new ArrayList<>(); // 多目标条件
        public Map<String,Object> reward = new LinkedHashMap<>();
        public boolean requires_multiple_interactions = false;
    }

    /**
     * Null until the first load; loadAll returns this map itself, so a caller that changes the
     * result also changes the cache.
     */
    private static Map<String,TaskDef> CACHE;

    private static boolean DIRTY;

    public static synchronized Map<String,TaskDef> loadAll() {
        if (CACHE != null && !DIRTY) return CACHE;
        var path = ConfigPaths.tasks();
        LinkedHashMap<String,TaskDef> map = new LinkedHashMap<>();
        if (Files.exists(path)) {
            try (var r = Files.newBufferedReader(path)) {
                TaskDef[] arr = JsonUtils.GSON.fromJson(r, TaskDef[].class);
                if (arr != null) {
                    for (TaskDef d : arr) {
                        if (d == null) continue;
                        // Entries with a null or blank id are dropped; a later entry with the same
                        // id replaces the earlier one but keeps the earlier one's position.
                        if (d.id == null || d.id.isBlank()) continue;
                        if (d.stages != null) {
                            for (StageDef s : d.stages) {
                                if (s == null) continue;
                                // A stage in the older format, with no objectives list but a
                                // non-empty single objective, gets a one-element list holding that
                                // map.
                                if ((s.objectives == null || s.objectives.isEmpty()) && s.objective != null && !s.objective.isEmpty()) {
                                    s.objectives = new ArrayList<>();
                                    s.objectives.add(s.objective);
                                }
                                if (s.objectives == null) s.objectives = new ArrayList<>();
                            }
                        }
                        map.put(d.id, d);
                    }
                }
            } catch (Exception e) {
                // The empty map is still cached; the file is copied to tasks.json.bak first, so the
                // next save does not lose its tasks.
                Log.warn("TaskStorage.loadAll failed ex={}", e.toString());
                JsonUtils.keepAside(path);
            }
        } else {
            // A missing file is created as an empty JSON array, so the file exists after the first
            // load.
            saveAll(map.values());
        }
        CACHE = map;
        DIRTY = false;
        return CACHE;
    }

    public static synchronized void invalidate(){
        DIRTY = true;
    }

    public static synchronized void saveAll(Collection<TaskDef> defs) {
        if (defs != null) {
            for (TaskDef d : defs) {
                if (d == null || d.stages == null) continue;
                for (StageDef s : d.stages) {
                    if (s == null) continue;
                    if (s.objectives == null) s.objectives = new ArrayList<>();
                    // The older-format field copies the list only when the list has exactly one
                    // entry; with two objectives, for example, it is written as an empty map.
                    if (s.objectives.size() == 1) {
                        s.objective = new LinkedHashMap<>(s.objectives.getFirst());
                    } else {
                        s.objective = new LinkedHashMap<>();
                    }
                }
            }
        }
        var path = ConfigPaths.tasks();
        // A write failure is only logged, and the cache below is still replaced, so memory can
        // hold tasks the file lacks.
        try (var w = Files.newBufferedWriter(path)) {
            JsonUtils.GSON.toJson(defs, w);
        } catch (Exception e) {
            Log.warn("TaskStorage.saveAll failed ex={}", e.toString());
        }
        // Definitions with a blank id are written to the file but left out of the rebuilt cache.
        LinkedHashMap<String,TaskDef> map = new LinkedHashMap<>();
        if (defs != null) for (TaskDef d : defs) {
            if (d == null || d.id == null || d.id.isBlank()) continue;
            map.put(d.id, d);
        }
        CACHE = map;
        DIRTY = false;
    }

    public static synchronized void putAndSave(TaskDef def) {
        // This is the cached map itself, so the put changes the cache before saveAll iterates its
        // values and builds a new map.
        var all = loadAll();
        all.put(def.id, def);
        saveAll(all.values());
    }

    public static synchronized void removeAndSave(String id) {
        var all = loadAll();
        all.remove(id);
        saveAll(all.values());
    }

    public static synchronized TaskDef get(String id) {
        return loadAll().get(id);
    }
}
