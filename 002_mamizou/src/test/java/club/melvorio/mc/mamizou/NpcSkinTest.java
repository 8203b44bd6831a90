package club.melvorio.mc.mamizou;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.mamizou.client.skin.ClientSkinTextures;
import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.registry.ModEntities;
import club.melvorio.mc.mamizou.skin.SkinData;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** NPC skins from a player name (Mojang), a URL and a local file, cached and registered, as the NPC renderer uses them. */
class NpcSkinTest {
    @TempDir
    Path dir;

    @Test
    void skinsAreCachedRegisteredAndPickTheModel() throws Exception {
        String texture = TestGame.httpBase() + "/texture/0123456789abcdef0123456789abcdef";
        TestGame.config(dir, "npcs.json", "["
                + "{\"id\":\"Named\",\"skin\":{\"source_type\":\"PLAYER_NAME\",\"value\":\"Notch\",\"model_type\":\"STEVE\"}},"
                + "{\"id\":\"linked\",\"skin\":{\"source_type\":\"URL\",\"value\":\"" + texture + "\",\"model_type\":\"STEVE\"}},"
                + "{\"id\":\"local\",\"skin\":{\"source_type\":\"LOCAL_FILE\",\"value\":\"tanuki.png\",\"model_type\":\"ALEX\"}}]");
        BufferedImage opaque = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) opaque.setRGB(x, y, 0xFF804020);
        ImageIO.write(opaque, "png", Files.createDirectories(dir.resolve("config/mamizou/skins")).resolve("tanuki.png").toFile());
        Host h = Host.start(dir);
        try {
            @SuppressWarnings("unchecked")
            EntityRenderer<NPCEntity> renderer = (EntityRenderer<NPCEntity>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(ModEntities.NPC.get());
            Field model = LivingEntityRenderer.class.getDeclaredField("model");
            model.setAccessible(true);
            Object[] models = new Object[3];
            String[] ids = {"Named", "linked", "local"};
            String[] paths = {"_named", "linked", "local"};
            for (int i = 0; i < 3; i++) {
                NPCEntity npc = TestGame.npc(h, ids[i]);
                ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("mamizou", "npc/" + paths[i]);
                for (int t = 0; t < 200 && !loc.equals(renderer.getTextureLocation(npc)); t++) h.waitFor("\u0000", 10);
                assertEquals(loc, renderer.getTextureLocation(npc));
                assertTrue(Minecraft.getInstance().getTextureManager().getTexture(loc) instanceof DynamicTexture);
                renderer.render(npc, 0, 0, null, null, 0);
                models[i] = model.get(renderer);
            }
            // The blank Mojang skin has a transparent arm pixel, so the player-name skin is found slim; a URL skin keeps its model.
            assertEquals(SkinData.ModelType.ALEX, ClientSkinTextures.getEffectiveModelType("Named"));
            assertEquals(SkinData.ModelType.STEVE, ClientSkinTextures.getEffectiveModelType("linked"));
            assertSame(models[0], models[2]);
            assertNotSame(models[0], models[1]);

            String cache = Files.readString(dir.resolve("config/mamizou/skin_cache.json"));
            assertTrue(cache.contains("PLAYER_NAME|STEVE|Notch") && cache.contains("URL|STEVE|" + texture)
                    && cache.contains("LOCAL_FILE|ALEX|tanuki.png"), cache);
            try (var files = Files.list(dir.resolve("config/mamizou/skins"))) {
                assertEquals(3, files.count());
            }
        } finally {
            h.stop();
        }
    }
}
