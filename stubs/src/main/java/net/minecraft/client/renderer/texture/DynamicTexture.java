// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.DynamicTexture (only what the mods call).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    /** Also closes the wrapped image. */
    @Override
    public void close() { pixels.close(); }
}
