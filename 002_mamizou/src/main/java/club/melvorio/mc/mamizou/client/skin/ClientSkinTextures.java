/*
 * Resolves the texture and arm model used to draw each NPC on the client, keyed by npc id.
 * getTextureFor returns a cached texture when one exists. Otherwise it starts one background load
 * per id, guarded by the LOADING set, and meanwhile returns a vanilla default skin matching
 * getEffectiveModelType. The load fetches the skin file through SkinManager, then reads it on the
 * client main thread, widens 64x32 legacy skins to 64x64, fills empty left limbs, detects slim
 * arms, registers a DynamicTexture and records it in CACHE. invalidate drops an id's cached
 * texture, detected model and loading flag so the next lookup loads again.
 */
package club.melvorio.mc.mamizou.client.skin;

import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.skin.SkinData;
import club.melvorio.mc.mamizou.skin.SkinManager;
import club.melvorio.mc.mamizou.storage.NPCStorage;
import club.melvorio.mc.mamizou.util.Log;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side NPC skin texture loading and caching, with automatic steve / slim (alex) model detection.
 */
public final class ClientSkinTextures {
    private ClientSkinTextures() {}

    private static final ResourceLocation FALLBACK_STEVE = ResourceLocation
        .fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation FALLBACK_ALEX = ResourceLocation
        .fromNamespaceAndPath("minecraft", "textures/entity/player/slim/alex.png");

    /**
     * Maps an npc id to the location of its registered texture; it is filled only by a finished
     * load and emptied per id by invalidate.
     */
    private static final Map<String, ResourceLocation> CACHE = new ConcurrentHashMap<>();
    /**
     * Model type detected from the image of a player-name skin, stored only when it differs from
     * the type in the stored definition.
     */
    private static final Map<String, SkinData.ModelType> OVERRIDES = new ConcurrentHashMap<>();
    /**
     * Model type chosen in the editor; it outranks every other source, and invalidate leaves it in
     * place.
     */
    private static final Map<String, SkinData.ModelType> EDIT_MODEL_OVERRIDE = new ConcurrentHashMap<>();
    /**
     * Ids with a load in flight, so repeated lookups during rendering start at most one load per
     * id.
     */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    /**
     * Limits the null/blank id message to one log line while the class is loaded.
     */
    private static volatile boolean loggedNullOnce = false;

    private static final boolean DEBUG_LEGACY_LOG = false;

    /**
     * Treats null, empty and whitespace-only ids as invalid; each public entry point uses it to
     * fall back early.
     */
    private static boolean invalid(String id) {
        if (id == null || id.isBlank()) {
            if (!loggedNullOnce) {
                Log.debug("ClientSkinTextures: encountered null/blank npcId (fallback).");
                loggedNullOnce = true;
            }
            return true;
        }
        return false;
    }

    /* ================= Editor Override API ================= */
    public static void setEditorModelOverride(String npcId, SkinData.ModelType model) {
        if (invalid(npcId))
            return;
        // A null model clears the override, the same as clearEditorModelOverride.
        if (model == null)
            EDIT_MODEL_OVERRIDE.remove(npcId);
        else
            EDIT_MODEL_OVERRIDE.put(npcId, model);
    }

    public static void clearEditorModelOverride(String npcId) {
        if (invalid(npcId))
            return;
        EDIT_MODEL_OVERRIDE.remove(npcId);
    }

    public static void invalidate(String npcId) {
        if (invalid(npcId))
            return;
        CACHE.remove(npcId);
        OVERRIDES.remove(npcId);
        LOADING.remove(npcId);
    }

    /* ================= Model Type Resolve ================= */
    public static SkinData.ModelType getEffectiveModelType(String npcId) {
        // Priority is the editor choice, then the detected type, then the stored skin's declared
        // type, then STEVE. For example, a player-name skin declared STEVE whose image is
        // transparent at (54,20) returns ALEX once loaded.
        if (invalid(npcId))
            return SkinData.ModelType.STEVE;
        SkinData.ModelType edit = EDIT_MODEL_OVERRIDE.get(npcId);
        if (edit != null)
            return edit;
        SkinData.ModelType auto = OVERRIDES.get(npcId);
        if (auto != null)
            return auto;
        NPCStorage.NPCDef def = NPCStorage.get(npcId);
        if (def != null && def.skin != null)
            return def.skin.getModelType();
        return SkinData.ModelType.STEVE;
    }

    public static ResourceLocation getTextureFor(NPCEntity entity) {
        if (entity == null)
            return FALLBACK_STEVE;
        String id = entity.getNpcId();
        if (invalid(id))
            return FALLBACK_STEVE;
        ResourceLocation loc = CACHE.get(id);
        if (loc != null)
            return loc;
        // A miss starts the load and returns at once; the real texture appears on a later call,
        // after CACHE is filled.
        triggerLoad(id);
        return getEffectiveModelType(id) == SkinData.ModelType.ALEX ? FALLBACK_ALEX : FALLBACK_STEVE;
    }

    public static ResourceLocation fetchOrLoad(NPCEntity entity) {
        return getTextureFor(entity);
    }

    /* ================= Internal Load ================= */
    private static void triggerLoad(String id) {
        if (invalid(id))
            return;
        // Set.add returns false when the id is already loading, so only the first caller goes on.
        if (!LOADING.add(id))
            return;
        NPCStorage.NPCDef def = NPCStorage.get(id);
        // With no definition or skin the flag is cleared, so a later call can try again once the
        // definition exists.
        if (def == null || def.skin == null) {
            LOADING.remove(id);
            return;
        }
        SkinManager.loadSkinAsync(def.skin).thenAccept(path -> {
            if (path == null) {
                LOADING.remove(id);
                return;
            }
            // Image decoding and texture registration are posted to the client main thread.
            Minecraft.getInstance().execute(() -> {
                try {
                    if (!Files.exists(path)) {
                        LOADING.remove(id);
                        return;
                    }
                    // The read image is closed when done, on every path.
                    try (InputStream in = Files.newInputStream(path); NativeImage raw = NativeImage.read(in)) {
                        if (raw == null) {
                            LOADING.remove(id);
                            return;
                        }
                        // A 64x32 image is converted into a new 64x64 image, and a 64x64 image is
                        // patched in place. Any other size passes through unchanged and is treated
                        // as non-slim.
                        boolean legacy = raw.getWidth() == 64 && raw.getHeight() == 32;
                        NativeImage processed = legacy ? convertLegacyExact(raw) : fixPseudo64(raw);
                        boolean slim = detectSlim(processed);
                        // Only player-name skins get detection; for other sources the declared
                        // model type stands.
                        if (def.skin.getSourceType() == SkinData.SourceType.PLAYER_NAME) {
                            SkinData.ModelType detected = slim ? SkinData.ModelType.ALEX : SkinData.ModelType.STEVE;
                            if (detected != def.skin.getModelType()) {
                                OVERRIDES.put(id, detected);
                            }
                        }
                        // The texture gets its own copy, because raw is closed when the try block
                        // ends.
                        NativeImage copy = new NativeImage(processed.format(), processed.getWidth(),
                            processed.getHeight(), false);
                        copy.copyFrom(processed);
                        // A legacy skin was converted into an image of its own, which is not kept either.
                        if (processed != raw) processed.close();
                        DynamicTexture dyn = new DynamicTexture(copy);
                        // Resource paths must be lowercase. "_" is doubled and an upper-case letter
                        // gets a "_" before it, so "Npc_A" becomes mamizou:npc/_npc___a and stays
                        // apart from "npc_a" (mamizou:npc/npc__a).
                        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("mamizou",
                            "npc/" + id.replace("_", "__").replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT));
                        Minecraft.getInstance().getTextureManager().register(loc, dyn);
                        CACHE.put(id, loc);
                    }
                } catch (Exception e) {
                    Log.warn("Skin load fail npc={} ex={}", id, e.toString());
                } finally {
                    // Clears the flag on success, early return and failure alike; on failure
                    // nothing is cached, so the next lookup retries.
                    LOADING.remove(id);
                }
            });
        });
    }

    /* ================= Legacy Exact Convert ================= */
    private static NativeImage convertLegacyExact(NativeImage legacy) {
        // Builds a separate zero-filled image that the caller must close. The 64x32 layout has no
        // left-limb slots, so the right leg and right arm are copied into them unmirrored.
        NativeImage out = new NativeImage(legacy.format(), 64, 64, true);
        // Copy the original 32 rows into the top half
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                out.setPixelRGBA(x, y, legacy.getPixelRGBA(x, y));
            }
        }
        // Clear the bottom half to transparent
        for (int y = 32; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                out.setPixelRGBA(x, y, 0);
            }
        }
        // Leg (0,16) -> (16,48)
        copyArea(out, 0, 16, 16, 16, 16, 48);
        // Arm (40,16) -> (32,48)
        copyArea(out, 40, 16, 16, 16, 32, 48);
        return out;
    }

    /* ================= Pseudo Full-Size Fix ================= */
    private static NativeImage fixPseudo64(NativeImage img) {
        // Works on img itself and returns it, so the caller's processed != raw check finds no
        // extra image to close.
        if (img.getWidth() != 64 || img.getHeight() != 64)
            return img;
        // A slot counts as empty only when all 256 pixels have alpha 0; a single visible pixel
        // keeps the skin's own left limb.
        if (isFullyTransparent(img, 16, 48, 16, 16))
            copyArea(img, 0, 16, 16, 16, 16, 48);
        if (isFullyTransparent(img, 32, 48, 16, 16))
            copyArea(img, 40, 16, 16, 16, 32, 48);
        return img;
    }

    /**
     * Alpha is read from the top byte of the packed pixel.
     */
    private static boolean isFullyTransparent(NativeImage img, int sx, int sy, int w, int h) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((img.getPixelRGBA(sx + x, sy + y) >> 24 & 0xFF) != 0)
                    return false;
        return true;
    }

    private static void copyArea(NativeImage img, int sx, int sy, int w, int h, int dx, int dy) {
        // Source and destination are in the same image. An exception, such as an out-of-range
        // coordinate, ends the copy quietly and keeps any pixels already written.
        try {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    img.setPixelRGBA(dx + x, dy + y, img.getPixelRGBA(sx + x, sy + y));
        } catch (Exception ignored) {}
    }

    /* ================= slim / alex Detect ================= */
    private static boolean detectSlim(NativeImage img) {
        // Only 64x64 images are checked; a null image or any other size counts as wide arms.
        if (img == null || img.getWidth() != 64 || img.getHeight() != 64)
            return false;
        // Pixel (54,20) is transparent on slim-arm skins
        int alpha = img.getPixelRGBA(54, 20) >> 24 & 0xFF;
        return alpha == 0;
    }
}
