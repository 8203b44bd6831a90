// Stand-in / local replacement of Mojang's profile, session and skin texture endpoints
// (name to id, id to the textures property, a blank placeholder skin PNG).
package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

final class MojangService {
    private static final String NAME = "[A-Za-z0-9_]{3,16}";
    private static final String ID = "[0-9a-f]{32}";

    private final Supplier<String> base;
    /** Ids handed out by the name lookup, to their names. */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private byte[] png;

    MojangService(Supplier<String> base) { this.base = base; }

    /** GET /users/profiles/minecraft/<name> */
    void profileByName(HttpExchange ex, String name) throws IOException {
        if (!name.matches(NAME)) {
            AiService.sendJson(ex, 404, notFound("Couldn't find any profile with name " + name));
            return;
        }
        // Any name that matches the pattern gets a profile, with an id derived from the name as
        // for offline players. Mojang answers only registered names, with the account's own id.
        String id = idOf(name);
        names.put(id, name);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        AiService.sendJson(ex, 200, o);
    }

    /** GET /session/minecraft/profile/<id> */
    void sessionProfile(HttpExchange ex, String id) throws IOException {
        id = id.replace("-", "").toLowerCase();
        String name = names.get(id);
        if (name == null) {
            AiService.sendJson(ex, 404, notFound("Not a known profile id: " + id));
            return;
        }
        JsonObject skin = new JsonObject();
        skin.addProperty("url", base.get() + "/texture/" + id);
        // The slim model comes from a _slim suffix on the name, whereas Mojang uses the model the
        // account has chosen.
        if (name.toLowerCase().endsWith("_slim")) {
            JsonObject meta = new JsonObject();
            meta.addProperty("model", "slim");
            skin.add("metadata", meta);
        }
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", id);
        value.addProperty("profileName", name);
        value.add("textures", textures);
        // This textures property never carries a signature.
        JsonObject prop = new JsonObject();
        prop.addProperty("name", "textures");
        prop.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray props = new JsonArray();
        props.add(prop);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.add("properties", props);
        AiService.sendJson(ex, 200, o);
    }

    /** GET /texture/<id>: a blank (transparent) 64x64 PNG. */
    void texture(HttpExchange ex, String id) throws IOException {
        if (!id.matches(ID)) {
            AiService.sendJson(ex, 404, notFound("No texture " + id));
            return;
        }
        byte[] b = png();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private synchronized byte[] png() throws IOException {
        if (png == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    /** The id derived from the name: the name-based UUID of "OfflinePlayer:<name>", as 32 hex digits. */
    static String idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static JsonObject notFound(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", "NOT_FOUND");
        o.addProperty("errorMessage", msg);
        return o;
    }
}
