package club.melvorio.mc.hatate.postcardlib;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

/**
 * Converts AWT images for Minecraft textures.
 */
public class ImageBridge {

    /**
     * Returns a new NativeImage of the same size; the caller owns it and must close it. AWT gives
     * ARGB (0xAARRGGBB) and NativeImage packs ABGR (0xAABBGGRR), so red and blue swap places.
     */
    public static NativeImage toNative(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        NativeImage out = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                out.setPixelRGBA(x, y, abgr);
            }
        }
        return out;
    }
}
