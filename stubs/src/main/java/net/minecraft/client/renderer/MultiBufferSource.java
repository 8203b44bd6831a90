// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource (type only; drawing is a no-op).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
