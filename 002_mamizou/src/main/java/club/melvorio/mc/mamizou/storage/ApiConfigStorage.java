package club.melvorio.mc.mamizou.storage;

import club.melvorio.mc.mamizou.util.ConfigPaths;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Persist API configuration to the API config file.
 *
 * Legacy keys "endpoint" and "apiKey" are still accepted when reading.
 */
public final class ApiConfigStorage {
    public enum Provider { OPENAI, COZE, VOLCENGINE }

    public static final class ApiConfig {
        // Provider selection and routing
        public Provider provider = Provider.OPENAI;
        /** Base URL part up to the mount point if any. */
        public String base_url = "";
        /** Provider-specific mount path. */
        public String provider_path = "";
        /** API key used for authorization. */
        public String api_key = "";
        /** Model identifier. */
        public String model = "gpt-4o-mini";

        // Context summarization thresholds
        /** Maximum number of messages before creating a summary. 默认 40（若为 null 则取 40）。 */
        public Integer max_messages = null;
        /** Maximum total characters in message contents before creating a summary. 默认 16000。 */
        public Integer max_chars = null;

        // Volcengine ASR settings
        /** Volcengine app id. */
        public String volc_app_id = "";
        /** Volcengine access token. */
        public String volc_token = "";
        /** Volcengine cluster id. */
        public String volc_cluster = "";
        /** Workflow, e.g. "audio_in,resample,partition,vad". */
        public String volc_asr_workflow = "audio_in,resample,partition,vad,fe,decode";
        /** Result type: single or full. */
        public String volc_result_type = "full";
        /** Whether to show utterances in result. */
        public boolean volc_show_utterances = true;
        /** Receive timeout (seconds). */
        public Integer volc_recv_timeout_sec = 5;

        /**
         * Null, zero or negative values fall back to 40, e.g. 0 gives 40.
         */
        public int effectiveMaxMessages() {
            return (max_messages != null && max_messages > 0) ? max_messages : 40;
        }

        /**
         * Null, zero or negative values fall back to 16000.
         */
        public int effectiveMaxChars() {
            return (max_chars != null && max_chars > 0) ? max_chars : 16000;
        }

        /**
         * Every field is a String, Integer, enum or boolean, so a field-by-field copy shares
         * nothing mutable. A new field must be added here, or snapshots and saves drop it.
         */
        public ApiConfig copy() {
            ApiConfig c = new ApiConfig();
            c.provider = this.provider;
            c.base_url = this.base_url;
            c.provider_path = this.provider_path;
            c.api_key = this.api_key;
            c.model = this.model;
            c.max_messages = this.max_messages;
            c.max_chars = this.max_chars;
            c.volc_app_id = this.volc_app_id;
            c.volc_token = this.volc_token;
            c.volc_cluster = this.volc_cluster;
            c.volc_asr_workflow = this.volc_asr_workflow;
            c.volc_result_type = this.volc_result_type;
            c.volc_show_utterances = this.volc_show_utterances;
            c.volc_recv_timeout_sec = this.volc_recv_timeout_sec;
            return c;
        }
    }

    private ApiConfigStorage() {}

    // Server-side cache (persisted to disk)
    private static ApiConfig SERVER_CACHE;
    // Client-side in-memory cache pushed from server (never persisted on client)
    private static ApiConfig CLIENT_CACHE;

    private static boolean LOADED = false;

    /**
     * The current server is null on a client joined to a remote server. Only then are reads served
     * from CLIENT_CACHE and writes skipped.
     */
    private static boolean canWrite() {
        // Only the dedicated/integrated server side should touch the config file.
        return ServerLifecycleHooks.getCurrentServer() != null;
    }

    public static synchronized ApiConfig load() {
        // On a client this returns the cached object itself, not a copy. A new default config is
        // returned if the server has sent nothing yet.
        if (!canWrite()) {
            // Client should not read or auto-create the file. Return whatever the server provided.
            return CLIENT_CACHE != null ? CLIENT_CACHE : new ApiConfig();
        }

        // After the first load the file is not read again, so hand edits take effect only after a
        // restart.
        if (LOADED && SERVER_CACHE != null) {
            return SERVER_CACHE;
        }
        Path path = ConfigPaths.apiConfig();
        ApiConfig cfg = new ApiConfig();
        // Every key is optional and missing keys keep their defaults. The old "endpoint" and
        // "apiKey" are read only when the new key is absent.
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                JsonElement el = JsonParser.parseReader(r);
                if (el != null && el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    if (o.has("provider")) {
                        // valueOf is case-sensitive; an unknown name keeps the current provider.
                        try { cfg.provider = Provider.valueOf(o.get("provider").getAsString()); } catch (Exception ignored) {}
                    }
                    // A value of the wrong JSON type throws out of this block. Keys read before it
                    // keep their values and later keys stay at defaults.
                    if (o.has("base_url")) cfg.base_url = o.get("base_url").getAsString();
                    else if (o.has("endpoint")) cfg.base_url = o.get("endpoint").getAsString(); // backward-compat
                    if (o.has("provider_path")) cfg.provider_path = o.get("provider_path").getAsString();
                    if (o.has("api_key")) cfg.api_key = o.get("api_key").getAsString();
                    else if (o.has("apiKey")) cfg.api_key = o.get("apiKey").getAsString();
                    if (o.has("model")) cfg.model = o.get("model").getAsString();
                    if (o.has("max_messages")) try { cfg.max_messages = o.get("max_messages").getAsInt(); } catch (Exception ignored) {}
                    if (o.has("max_chars")) try { cfg.max_chars = o.get("max_chars").getAsInt(); } catch (Exception ignored) {}
                    if (o.has("volc_app_id")) cfg.volc_app_id = o.get("volc_app_id").getAsString();
                    if (o.has("volc_token")) cfg.volc_token = o.get("volc_token").getAsString();
                    if (o.has("volc_cluster")) cfg.volc_cluster = o.get("volc_cluster").getAsString();
                    if (o.has("volc_asr_workflow")) cfg.volc_asr_workflow = o.get("volc_asr_workflow").getAsString();
                    if (o.has("volc_result_type")) cfg.volc_result_type = o.get("volc_result_type").getAsString();
                    if (o.has("volc_show_utterances")) try { cfg.volc_show_utterances = o.get("volc_show_utterances").getAsBoolean(); } catch (Exception ignored) {}
                    if (o.has("volc_recv_timeout_sec")) try { cfg.volc_recv_timeout_sec = o.get("volc_recv_timeout_sec").getAsInt(); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        } else {
            // Create default file
            save(cfg);
        }
        // A file that fails to parse is still marked loaded, so defaults are used until the next
        // save.
        SERVER_CACHE = cfg;
        LOADED = true;
        return SERVER_CACHE;
    }

    public static synchronized void save(ApiConfig config) {
        if (!canWrite()) return; // silently ignore on client
        Path path = ConfigPaths.apiConfig();
        try (Writer w = Files.newBufferedWriter(path)) {
            // Field names are already snake case, so the naming policy writes them unchanged.
            JsonUtils.GSON.toJson(config, w);
        } catch (Exception ignored) {}
        // The cache holds a copy, so later changes to the caller's object do not leak into it. The
        // cache is updated even if the write failed.
        SERVER_CACHE = config.copy();
        LOADED = true;
    }

    /** Replace client's in-memory cache with the authoritative server snapshot. */
    public static synchronized void updateFromServer(ApiConfig snapshot) {
        // snapshot must be non-null; a copy is stored so the caller's object stays independent.
        CLIENT_CACHE = snapshot.copy();
    }

    /** Returns a defensive copy of current authoritative config (server) or cache (client). */
    public static synchronized ApiConfig copyForSnapshot() {
        // On the server this goes through load, which may create the default file.
        ApiConfig src = canWrite() ? load() : CLIENT_CACHE;
        if (src == null) src = new ApiConfig();
        return src.copy();
    }
}
