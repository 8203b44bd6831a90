// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.systems.RenderSystem (only what the mods call).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import standin.host.GameThread;

public final class RenderSystem {
    private static int boundTexture;

    private RenderSystem() {}

    /** Runs the call at once on the game thread (which is also the render thread), else queues it there. */
    public static void recordRenderCall(RenderCall call) {
        if (GameThread.isGameThread()) call.execute();
        else GameThread.submit(call::execute);
    }

    public static void bindTexture(int id) { boundTexture = id; }

    /** Host: the texture id last bound, read by NativeImage.downloadTexture. */
    public static int boundTexture() { return boundTexture; }

    public static void enableDepthTest() {}

    public static void setShader(Supplier<ShaderInstance> shader) {}
}
