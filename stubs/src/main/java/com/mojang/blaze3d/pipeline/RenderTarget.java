// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.RenderTarget (only what the mods call).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    private final int colorTextureId;

    protected RenderTarget(int width, int height, int colorTextureId) {
        this.width = width;
        this.height = height;
        this.colorTextureId = colorTextureId;
    }

    public void bindRead() {}

    public int getColorTextureId() { return colorTextureId; }
}
