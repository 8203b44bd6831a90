// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.DefaultPlayerSkin (only what the mods call).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    public static ResourceLocation getDefaultTexture() { return STEVE; }

    /** Host: the skin every player has. */
    public static PlayerSkin getDefaultSkin() { return new PlayerSkin(STEVE); }
}
