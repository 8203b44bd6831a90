// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage: a pixel array of ABGR ints
// (0xAABBGGRR), PNG read and write through ImageIO (only what the mods call).
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * `useCalloc` is ignored, since the int array always starts zeroed, while Minecraft leaves
     * memory uninitialised when it is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                out.pixels[y * out.width + x] = swapRB(img.getRGB(x, y));
        return out;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Format format() { return format; }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void copyFrom(NativeImage other) {
        if (other.format != format) throw new UnsupportedOperationException("Image formats don't match.");
        int w = Math.min(width, other.width);
        for (int y = 0; y < Math.min(height, other.height); y++)
            System.arraycopy(other.pixels, y * other.width, pixels, y * width, w);
    }

    /** Reads the bound texture; the only one the host has is the main target's, which is blank (opaque black). */
    public void downloadTexture(int mipLevel, boolean opaque) {
        // `mipLevel` and `opaque` are ignored, whereas Minecraft with `opaque` true also sets
        // every pixel's alpha to full.
        if (RenderSystem.boundTexture() == MainTarget.COLOR_TEXTURE_ID) Arrays.fill(pixels, 0xFF000000);
    }

    public void flipY() {
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int a = y * width, b = (height - 1 - y) * width;
            System.arraycopy(pixels, a, row, 0, width);
            System.arraycopy(pixels, b, pixels, a, width);
            System.arraycopy(row, 0, pixels, b, width);
        }
    }

    public void writeToFile(File file) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                img.setRGB(x, y, swapRB(pixels[y * width + x]));
        if (!ImageIO.write(img, "png", file)) throw new IOException("No PNG writer");
    }

    /** Nothing to free on the host; closing twice is fine. */
    @Override
    public void close() {}

    private void check(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    /** ARGB <-> ABGR: swaps the red and blue bytes. */
    private static int swapRB(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }
}
