// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: keeps the registered
// textures by ResourceLocation (only what the mods call).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    /** Registers under a fresh {@code minecraft:dynamic/<name>_<n>}. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + n);
        register(id, texture);
        return id;
    }

    /** Replaces a texture registered under the same id, closing the old one. */
    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Host: the texture registered under id, or null. */
    public AbstractTexture getTexture(ResourceLocation id) { return textures.get(id); }
}
