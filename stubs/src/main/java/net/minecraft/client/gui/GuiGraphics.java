// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: keeps the strings drawn with their
// positions (for the console); all other drawing is a no-op.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** Host: one string drawn, at its position. */
    public record DrawnString(String text, int x, int y) {}

    private final PoseStack pose = new PoseStack();
    private final List<DrawnString> drawn = new ArrayList<>();

    /** Host: the strings drawn so far, in order. */
    public List<DrawnString> drawnStrings() { return List.copyOf(drawn); }

    public void fill(int x1, int y1, int x2, int y2, int argb) {}

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawn.add(new DrawnString(text, x, y));
        return x + font.width(text);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public PoseStack pose() { return pose; }

    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}
}
