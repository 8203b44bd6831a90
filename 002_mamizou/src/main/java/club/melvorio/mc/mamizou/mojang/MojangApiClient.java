/*
 * Resolves a player name to skin details with two HTTP GETs. The first maps the name to a profile
 * id; the second fetches the session profile, whose base64 "textures" property is decoded and
 * parsed. getJson turns a non-2xx status, an empty body or malformed JSON into null, so every
 * missing step ends in null, while IO errors and interruption propagate. The helpers object and
 * string return null for absent or wrongly typed keys, so odd JSON shapes give null rather than
 * exceptions.
 */
package club.melvorio.mc.mamizou.mojang;

import club.melvorio.mc.mamizou.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Minimal Mojang API client: player name → profile id → textures property → skin/cape URLs.
 *
 * <p>The base addresses default to the public Mojang services and can be overridden with the
 * system properties {@code mamizou.mojang.apiBase} and {@code mamizou.mojang.sessionBase}.</p>
 */
public final class MojangApiClient {
    private MojangApiClient() {}

    private static final String DEFAULT_API_BASE = "https://api.mojang.com";
    private static final String DEFAULT_SESSION_BASE = "https://sessionserver.mojang.com";
    /**
     * Used both as the connect timeout and as each request's timeout, 15 s apiece.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /**
     * One client is built once and shared by every request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .build();

    /**
     * Resolves a player's skin. Returns null for an unknown name or a profile without a skin;
     * network failures are thrown to the caller.
     */
    public static PlayerSkinInfo getPlayerSkinInfo(String name) throws IOException, InterruptedException {
        // A null or blank name returns null before any request is made.
        if (name == null || name.isBlank()) return null;
        // The name is trimmed, so " Steve " is looked up as "Steve".
        String id = fetchProfileId(name.trim());
        if (id == null) {
            Log.debug("Mojang profile not found for name {}", name);
            return null;
        }
        JsonObject textures = fetchTextures(id);
        if (textures == null) return null;

        String skinUrl = null;
        String capeUrl = null;
        boolean slim = false;
        JsonObject skin = object(textures, "SKIN");
        if (skin != null) {
            skinUrl = string(skin, "url");
            JsonObject meta = object(skin, "metadata");
            // Slim only when metadata.model is exactly "slim"; without metadata the classic model
            // (false) is used.
            slim = meta != null && "slim".equals(string(meta, "model"));
        }
        JsonObject cape = object(textures, "CAPE");
        // The cape is optional, so capeUrl may stay null in the result.
        if (cape != null) capeUrl = string(cape, "url");
        // A profile without a skin URL counts as "no skin".
        if (skinUrl == null || skinUrl.isBlank()) return null;
        return new PlayerSkinInfo(skinUrl, capeUrl, slim);
    }

    /** GET {api}/users/profiles/minecraft/<name> → {"id":…,"name":…}; null when unknown. */
    private static String fetchProfileId(String name) throws IOException, InterruptedException {
        // Base addresses are read from the system properties on every call. The name is
        // URL-encoded so spaces or special characters cannot break the path.
        String url = base("mamizou.mojang.apiBase", DEFAULT_API_BASE)
                + "/users/profiles/minecraft/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        JsonObject profile = getJson(url);
        return profile == null ? null : string(profile, "id");
    }

    /**
     * GET {session}/session/minecraft/profile/<id> → properties[] → the base64 "textures" value,
     * decoded; returns its inner "textures" object, or null when absent.
     */
    private static JsonObject fetchTextures(String id) throws IOException, InterruptedException {
        String url = base("mamizou.mojang.sessionBase", DEFAULT_SESSION_BASE)
                + "/session/minecraft/profile/" + URLEncoder.encode(id, StandardCharsets.UTF_8);
        JsonObject profile = getJson(url);
        // A profile without a "properties" array has no textures.
        if (profile == null || !profile.has("properties") || !profile.get("properties").isJsonArray()) return null;
        JsonArray props = profile.getAsJsonArray("properties");
        for (JsonElement el : props) {
            if (!el.isJsonObject()) continue;
            JsonObject prop = el.getAsJsonObject();
            // Only the first "textures" property decides; if its value is blank the result is null
            // and later entries are not looked at.
            if (!"textures".equals(string(prop, "name"))) continue;
            String value = string(prop, "value");
            if (value == null || value.isBlank()) return null;
            try {
                // A base64 or JSON error is caught below, logged, and turned into null.
                String decoded = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
                JsonElement root = JsonParser.parseString(decoded);
                // Returns the inner "textures" object (holding SKIN and CAPE), not the whole
                // decoded document.
                return root.isJsonObject() ? object(root.getAsJsonObject(), "textures") : null;
            } catch (Exception e) {
                Log.warn("Invalid textures property for profile {}: {}", id, e.toString());
                return null;
            }
        }
        return null;
    }

    /** Non-2xx (404/204 for unknown names) or an empty body gives null. */
    private static JsonObject getJson(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Integer division maps 200..299 to 2, so any other status, such as 404, gives null.
        if (resp.statusCode() / 100 != 2) return null;
        String body = resp.body();
        if (body == null || body.isBlank()) return null;
        try {
            JsonElement root = JsonParser.parseString(body);
            // A JSON array or primitive at the top level also counts as no result.
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (Exception e) {
            Log.warn("Invalid JSON from {}: {}", url, e.toString());
            return null;
        }
    }

    private static String base(String property, String fallback) {
        String b = System.getProperty(property);
        if (b == null || b.isBlank()) b = fallback;
        b = b.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    private static JsonObject object(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String string(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        // getAsString renders numbers and booleans as text too, so a numeric field still reads as
        // a string.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
