/*
 * Loads dialogue settings from dialogue_config.json under the config root once and caches them.
 * load writes a default file when none exists, save writes the file and replaces the cache, and
 * invalidate makes the next load reread the file. All three methods synchronize on the class, so
 * the cache field is read and written under one lock.
 */
package club.melvorio.mc.mamizou.dialogue.config;

import club.melvorio.mc.mamizou.storage.JsonUtils;
import club.melvorio.mc.mamizou.util.ConfigPaths;
import club.melvorio.mc.mamizou.util.Log;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DialogueConfigStorage {
    public static final class DialogueConfig {
        /**
         * max_messages and max_chars have no default and stay null unless the file sets them.
         */
        public Integer max_messages;
        public Integer max_chars;
        public Integer suggestion_pairs = 3;
        public Boolean keep_hidden_outdated = true;
        public Integer hidden_ttl_seconds = 600;
        public int effectivePairs() {
            // Null or non-positive values fall back to 3; for example, 0 gives 3 and 5 gives 5.
            return (suggestion_pairs == null || suggestion_pairs <= 0) ? 3 : suggestion_pairs;
        }
        /**
         * A missing value counts as true.
         */
        public boolean keepHidden() { return keep_hidden_outdated == null ? true : keep_hidden_outdated; }
        /**
         * Null or non-positive values fall back to 600.
         */
        public int hiddenTtlSec() { return (hidden_ttl_seconds == null || hidden_ttl_seconds <= 0) ? 600 : hidden_ttl_seconds; }
    }
    private static DialogueConfig CACHE;
    private DialogueConfigStorage() {}
    public static synchronized DialogueConfig load() {
        if (CACHE != null) return CACHE;
        Path path = ConfigPaths.root().resolve("dialogue_config.json");
        DialogueConfig cfg = new DialogueConfig();
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                DialogueConfig loaded = JsonUtils.GSON.fromJson(r, DialogueConfig.class);
                // A file that parses to null keeps the defaults. A read or parse error is
                // swallowed, and the defaults are cached as if the file were absent.
                if (loaded != null) cfg = loaded;
            } catch (Exception ignored) {}
        } else {
            save(cfg);
        }
        CACHE = cfg;
        return cfg;
    }
    public static synchronized void save(DialogueConfig cfg) {
        Path path = ConfigPaths.root().resolve("dialogue_config.json");
        try (Writer w = Files.newBufferedWriter(path)) { JsonUtils.GSON.toJson(cfg, w); } catch (Exception e) { Log.error("DialogueConfigStorage.save failed: {}", e.toString()); }
        // The cache is updated even when the write fails, so the settings hold until a restart.
        CACHE = cfg;
    }
    public static synchronized void invalidate() { CACHE = null; }
}
