// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.PlayerSkin (only the texture the mods read).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
