/*
 * Builds a postcard image from a captured frame: a photo scaled to 16:9 on the left and a white,
 * grey-bordered panel to its right. compose works out the layout in screen coordinates and draws
 * into a new image that starts at the photo's left edge. It returns both the image and those
 * coordinates.
 */
package club.melvorio.mc.hatate.client.postcard;

import com.mojang.blaze3d.platform.NativeImage;

public class PostcardComposer {

    /**
     * Example for a 1920x1080 screen: panel is max(220, 384) = 384 wide, usable area is 1848x1008,
     * photo is 1848-384-20 = 1444 wide and 812 high, photoY = 134, and the card is 1444+20+384 =
     * 1848 wide.
     */
    public static PostcardComposite compose(NativeImage base, int targetScreenW, int targetScreenH) {
        // 按 16:9 放照片 + 右侧白板
        final int padding = 36;
        final int gap = 20;
        final int panelMinWidth = Math.max(220, targetScreenW / 5);

        int usableW = targetScreenW - padding * 2;
        int usableH = targetScreenH - padding * 2;

        int tentativePhotoW = usableW - panelMinWidth - gap;
        int photoW = Math.max(64, tentativePhotoW);
        int photoH = (int)(photoW / 16.0 * 9.0);
        // On very wide screens the height limit wins: on 3000x600 the photo would be 1298 high, so
        // it is clamped to 528 high and 938 wide.
        if (photoH > usableH) {
            photoH = usableH;
            photoW = (int)(photoH * (16.0/9.0));
        }

        int photoX = padding;
        int photoY = (targetScreenH - photoH) / 2;

        int panelX = photoX + photoW + gap;
        int panelY = photoY;
        int panelW = panelMinWidth;
        int panelH = photoH;

        int cardW = (panelX + panelW) - photoX;
        int cardH = photoH;

        // The image holds only the card, so the photo is drawn at (0,0) and the panel at photoW +
        // gap, unlike the screen coordinates returned.
        NativeImage postcard = new NativeImage(cardW, cardH, false);
        // 画 photo
        scaleAndBlit(base, postcard, 0, 0, photoW, photoH);
        // 画 panel
        fillRect(postcard, (photoW + gap), 0, panelW, panelH, 0xFFFFFFFF);
        // The border is drawn after the fill so its one-pixel outline replaces the panel's edge
        // pixels.
        drawBorder(postcard, (photoW + gap), 0, panelW, panelH, 0xFFCCCCCC);

        return new PostcardComposite(postcard, photoX, photoY, photoW, photoH, photoX + photoW + gap, photoY, panelW, panelH);
    }

    private static void scaleAndBlit(NativeImage src, NativeImage dst, int dstX, int dstY, int dstW, int dstH) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        for (int y = 0; y < dstH; y++) {
            // Nearest-neighbour sampling: x/dstW stays below 1, so sx is always below sw; for
            // example, x = 722 of 1444 picks source column 960 of 1920.
            int sy = (int)((double)y / dstH * sh);
            for (int x = 0; x < dstW; x++) {
                int sx = (int)((double)x / dstW * sw);
                int rgba = src.getPixelRGBA(sx, sy);
                dst.setPixelRGBA(dstX + x, dstY + y, rgba);
            }
        }
    }

    private static void fillRect(NativeImage img, int x, int y, int w, int h, int argb) {
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                img.setPixelRGBA(x + xx, y + yy, argb);
            }
        }
    }

    private static void drawBorder(NativeImage img, int x, int y, int w, int h, int argb) {
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        for (int xx = x; xx <= x2; xx++) {
            img.setPixelRGBA(xx, y, argb);
            img.setPixelRGBA(xx, y2, argb);
        }
        for (int yy = y; yy <= y2; yy++) {
            img.setPixelRGBA(x, yy, argb);
            img.setPixelRGBA(x2, yy, argb);
        }
    }
}
