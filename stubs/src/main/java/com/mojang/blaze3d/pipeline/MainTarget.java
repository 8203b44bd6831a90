// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.MainTarget: the window's target, never drawn
// into, so reading it back gives a blank (opaque black) image of the window's size.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    /** Host: the id of the main target's colour texture. */
    public static final int COLOR_TEXTURE_ID = 1;

    public MainTarget(int width, int height) {
        super(width, height, COLOR_TEXTURE_ID);
    }
}
