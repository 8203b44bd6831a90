// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font: a fixed-width font, 6 px a char, 9 px a line
// (only what the mods call).
package net.minecraft.client.gui;

public class Font {
    /** Host: the width of every char. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) { return text.length() * CHAR_WIDTH; }

    /** The longest prefix whose width is at most maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, n);
    }
}
