/*
 * Keeps NPC definitions keyed by id in an in-memory map backed by one JSON array file. loadAll
 * fills the map from disk on first use, or again after invalidate marks it dirty, and the other
 * accessors go through it. Every save path replaces the cache with what it wrote. The client-side
 * helpers change only the cache, so a later invalidate followed by loadAll replaces their entries
 * with whatever the local file holds.
 */
package club.melvorio.mc.mamizou.storage;

import club.melvorio.mc.mamizou.skin.SkinData;
import club.melvorio.mc.mamizou.util.ConfigPaths;
import club.melvorio.mc.mamizou.util.Log;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Manage NPC definitions stored in the NPC config file. */
public final class NPCStorage {
    private NPCStorage() {}

    // NPC definition data class
    public static final class NPCDef {
        public String id;
        public String name = "NPC";
        /**
         * Gson builds NPCDef through this class's no-argument constructor, so these defaults
         * remain for keys the file omits.
         */
        public SkinData skin = new SkinData(SkinData.SourceType.PLAYER_NAME, "Steve", SkinData.ModelType.STEVE);
        /**
         * Under JsonUtils' naming policy, systemPrompt and associatedTasks are stored in the file
         * as system_prompt and associated_tasks.
         */
        public String systemPrompt = "You are a helpful NPC in Minecraft. Keep responses short.";
        public List<String> associatedTasks = new ArrayList<>();
    }

    /**
     * Null until the first loadAll. DIRTY makes the next loadAll re-read the file even though a
     * map is already cached.
     */
    private static Map<String, NPCDef> CACHE;
    private static boolean DIRTY = false;

    public static synchronized Map<String, NPCDef> loadAll() {
        // Callers get the live cached map, not a copy, so putAndSave and removeAndSave change it
        // in place before saving.
        if (CACHE != null && !DIRTY) return CACHE;
        Path path = ConfigPaths.npcs();
        Map<String, NPCDef> map = new HashMap<>();
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                NPCDef[] arr = JsonUtils.GSON.fromJson(r, NPCDef[].class);
                if (arr != null) {
                    for (NPCDef d : arr) {
                        // Entries without an id are dropped, and a repeated id keeps the later
                        // array element because put overwrites.
                        if (d != null && d.id != null) map.put(d.id, d);
                    }
                }
            } catch (Exception e) {
                // A file that fails to parse leaves an empty map, which is still cached; the file is
                // copied to npcs.json.bak first, so the next save does not lose its definitions.
                Log.error("NPCStorage.loadAll failed: {}", e.toString());
                JsonUtils.keepAside(path);
            }
        }
        CACHE = map;
        DIRTY = false;
        return CACHE;
    }

    public static synchronized NPCDef get(String id) {
        if (id == null) return null;
        loadAll();
        return CACHE.get(id);
    }

    public static synchronized void putAndSave(NPCDef def) {
        if (def == null || def.id == null) return;
        Map<String, NPCDef> map = loadAll();
        map.put(def.id, def);
        // saveAll rebuilds CACHE from this values view, so the file and the cache end up holding
        // the same entries.
        saveAll(map.values());
    }

    public static synchronized void removeAndSave(String id) {
        if (id == null) return;
        Map<String, NPCDef> map = loadAll();
        map.remove(id);
        saveAll(map.values());
    }

    public static synchronized void saveAll(Collection<NPCDef> all) {
        Path path = ConfigPaths.npcs();
        try (Writer w = Files.newBufferedWriter(path)) {
            JsonUtils.GSON.toJson(all, w);
        } catch (Exception e) {
            Log.error("NPCStorage.saveAll failed: {}", e.toString());
        }
        // The cache is rebuilt from the collection whether or not the write succeeded, using the
        // same null and id filtering as loadAll.
        CACHE = new HashMap<>();
        if (all != null) {
            for (NPCDef d : all) if (d != null && d.id != null) CACHE.put(d.id, d);
        }
        DIRTY = false;
    }

    /**
     * Only marks the cache; the file is read on the next call that goes through loadAll.
     */
    public static synchronized void invalidate() { DIRTY = true; }

    // Client replication helpers (update the cache without writing to disk)
    public static synchronized void applyServerUpdate(NPCDef def) {
        if (def == null || def.id == null) return;
        // loadAll guarantees CACHE is non-null. The server's definition then replaces any local
        // entry with that id, and nothing is written to disk.
        loadAll();
        CACHE.put(def.id, def);
    }

    public static synchronized void clientRemove(String id) {
        if (id == null) return;
        loadAll();
        CACHE.remove(id);
    }

    // --- Convenience builder ---
    public static NPCDef build(String id,
                               String name,
                               SkinData.SourceType srcType,
                               String skinValue,
                               SkinData.ModelType modelType,
                               String prompt,
                               List<String> tasks) {
        // Only builds the object; nothing is cached or saved until it is passed to putAndSave.
        NPCDef d = new NPCDef();
        d.id = id;
        d.name = name;
        d.skin = new SkinData(srcType, skinValue, modelType);
        d.systemPrompt = prompt;
        // The tasks are copied into the definition's own list, so later changes to the caller's
        // list do not reach it.
        d.associatedTasks.clear();
        if (tasks != null) d.associatedTasks.addAll(tasks);
        return d;
    }
}
