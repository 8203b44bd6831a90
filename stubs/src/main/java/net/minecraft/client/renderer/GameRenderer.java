// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer (only what the mods call).
package net.minecraft.client.renderer;

public class GameRenderer {
    /** No shaders on the host. */
    public static ShaderInstance getPositionColorTexLightmapShader() { return null; }
}
