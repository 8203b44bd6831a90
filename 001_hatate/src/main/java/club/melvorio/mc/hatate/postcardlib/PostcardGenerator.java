/*
 * Turns a screenshot into an opaque card, with a centre-cropped photo on the left and a text panel
 * on the right, sized so the whole card approximates the configured ratio. generate drives every
 * step: it downscales oversize input, optionally repairs transparent rows, crops, repairs the crop
 * again, paints the backgrounds and the photo, loads fonts, draws wrapped text with per-character
 * font fallback, optionally stamps the overlay, then forces every pixel opaque. All helpers are
 * static and share no state except the DEBUG_LOG flag. The Graphics2D created in generate is
 * passed through drawTexts and drawOverlay, and is disposed before flattening.
 */
package club.melvorio.mc.hatate.postcardlib;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * 高质量明信片生成：
 *  1. 若原图超出上限则等比例缩小
 *  2. 依据面板宽动态求照片高 (R = targetRatioW : targetRatioH)
 *  3. 先裁剪照片再加面板，避免面板被裁
 *  4. 透明修复（可选）
 *  5. 可选叠加右下角水印 overlay（voxelnku_icon.png）
 *  6. 强制整图 flatten 为不透明
 */
public class PostcardGenerator {

    /**
     * A global switch, separate from the config's debug flags, that prints the computed sizes at
     * the end of generate.
     */
    public static boolean DEBUG_LOG = false;

    public static PostcardResult generate(BufferedImage rawScreenshot,
                                          PostcardInfo info,
                                          PostcardConfig cfg) {
        // info is not null-checked here, and drawTexts calls its methods, so callers must pass a
        // non-null info.
        if (cfg == null) cfg = new PostcardConfig();
        if (rawScreenshot == null) throw new IllegalArgumentException("rawScreenshot null");

        // For example, 165/115 gives R ≈ 1.4348.
        final double R = (double) cfg.targetRatioW / cfg.targetRatioH;

        // 预处理（只缩小不放大）
        BufferedImage source = preprocess(rawScreenshot, cfg);
        if (cfg.repairTransparentRows) repairTransparencyInPlace(source, cfg);

        int sw = source.getWidth();
        int sh = source.getHeight();
        int panelW = cfg.panelMinWidth;
        int gap = cfg.gap;

        // This is the photo height at which a card using the full source width would have ratio R.
        // For a 1920x1080 source with gap 20 and panel 400: floor(2340 / 1.4348) = 1630, so photoH
        // = min(1080, 1630) = 1080.
        int maxPhotoHByWidth = (int) Math.floor((sw + gap + panelW) / R);
        int photoH = Math.min(sh, maxPhotoHByWidth);
        if (photoH < 16) photoH = Math.min(sh, 16);
        // Continuing the example: round(1.4348 * 1080 - 420) = round(1129.57) = 1130, which gives
        // a 1550x1080 card.
        int photoW = (int) Math.round(R * photoH - gap - panelW);
        // If the ratio asks for more width than the source has, the width is capped and the height
        // is rederived from it, without exceeding the source height. The ratio is then only
        // approximate.
        if (photoW > sw) {
            photoW = sw;
            photoH = (int) Math.round((photoW + gap + panelW) / R);
            if (photoH > sh) photoH = sh;
        }
        // Neither side of the photo goes below 16 px unless the source itself is smaller. After
        // this floor, cardW may no longer equal R times cardH.
        if (photoW < 16) photoW = Math.min(sw, 16);

        int cardW = photoW + gap + panelW;
        int cardH = photoH;

        // Integer-halved margins centre the crop. In the example, (1920 - 1130) / 2 = 395.
        int cropX = Math.max(0, (sw - photoW) / 2);
        int cropY = Math.max(0, (sh - photoH) / 2);

        BufferedImage photo = crop(source, cropX, cropY, photoW, photoH);
        // The repair runs again on the cropped copy, so its row checks see exactly the pixels that
        // get drawn onto the card.
        if (cfg.repairTransparentRows) repairTransparencyInPlace(photo, cfg);

        // A new ARGB canvas starts fully zeroed. The gap strip between photo and panel is never
        // painted, so it ends up opaque black after flattenOpaque.
        BufferedImage canvas = new BufferedImage(cardW, cardH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        enableQuality(g);

        g.setColor(new Color(cfg.photoBackgroundColor, true));
        g.fillRect(0, 0, photoW, photoH);
        // drawImage composites with SRC_OVER, so photo pixels that are still semi-transparent
        // blend over the background fill.
        g.drawImage(photo, 0, 0, null);

        int panelX = photoW + gap;
        g.setColor(new Color(cfg.panelBackgroundColor, true));
        g.fillRect(panelX, 0, panelW, photoH);
        g.setColor(new Color(cfg.panelBorderColor, true));
        // The width and height are reduced by one so the one-pixel border stays inside the panel's
        // last column and last row.
        g.drawRect(panelX, 0, panelW - 1, photoH - 1);

        // Fonts are loaded again on every call; nothing is cached between cards.
        Font primary = loadFont(cfg.panelFontFile, cfg.panelFontClasspath, cfg.panelFontSize,
                cfg.panelSystemFontName, cfg.debugFontLog);
        Font fallback = null;
        if (cfg.enableFontFallback) {
            fallback = loadFont(cfg.panelFallbackFile, cfg.panelFallbackClasspath,
                    cfg.panelFallbackFontSize != null ? cfg.panelFallbackFontSize : cfg.panelFontSize,
                    cfg.panelSystemFallbackFontName, cfg.debugFontLog);
        }
        drawTexts(g, info, cfg, panelX, panelW, photoH, primary, fallback);

        // overlay（可选）
        if (cfg.overlayEnabled) drawOverlay(g, canvas, cfg);

        g.dispose();
        // Setting alpha to 255 keeps each pixel's RGB as stored, without blending against any
        // colour.
        flattenOpaque(canvas); // 整图强制不透明

        if (DEBUG_LOG) {
            // Locale.ROOT keeps the decimal point fixed. The printed R is the actual card ratio,
            // not the configured one.
            System.out.printf(Locale.ROOT,
                    "[PostGen] src=%dx%d card=%dx%d photo=%dx%d panel=%d R=%.3f%n",
                    sw, sh, cardW, cardH, photoW, photoH, panelW,
                    (double) cardW / cardH);
        }

        // Both rectangles are in card coordinates; the gap lies between photoW and panelX.
        return new PostcardResult(
                canvas,
                new Rectangle(0, 0, photoW, photoH),
                new Rectangle(panelX, 0, panelW, photoH)
        );
    }

    /* ---------------- Overlay ---------------- */

    private static void drawOverlay(Graphics2D g, BufferedImage canvas, PostcardConfig cfg) {
        BufferedImage overlay = loadOverlay(cfg);
        if (overlay == null) return;

        int cardW = canvas.getWidth();
        int cardH = canvas.getHeight();

        // The scale is clamped to [0.01, 1] of the card width. For a 1550 px card at 0.12 the
        // overlay is 186 px wide, and its height follows the image's own aspect ratio.
        double scale = Math.max(0.01, Math.min(cfg.overlayScale, 1.0));
        int targetW = (int) Math.round(cardW * scale);
        if (targetW < 1) targetW = 1;
        double ratio = overlay.getHeight() / (double) overlay.getWidth();
        int targetH = (int) Math.round(targetW * ratio);
        if (targetH < 1) targetH = 1;

        // This anchors the overlay bottom-right, inset by the margin. It is pushed back to 0 when
        // it is larger than the card.
        int x = cardW - cfg.overlayMargin - targetW;
        int y = cardH - cfg.overlayMargin - targetH;
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        // 缩放（双线性插值）
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(overlay, x, y, targetW, targetH, null);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
    }

    /**
     * The external file is tried first; if it is absent or throws, the classpath image under the
     * textures/gui prefix is tried, and otherwise null is returned. If ImageIO.read returns null
     * for an unreadable file, that null is returned at once and the classpath is not tried.
     */
    private static BufferedImage loadOverlay(PostcardConfig cfg) {
        // 外部优先
        if (cfg.externalOverlayFile != null && !cfg.externalOverlayFile.isBlank()) {
            try {
                Path p = Path.of(cfg.externalOverlayFile);
                // A relative path is resolved against the process working directory.
                if (!p.isAbsolute()) p = Path.of("").resolve(cfg.externalOverlayFile).normalize();
                if (Files.exists(p)) {
                    try (InputStream in = Files.newInputStream(p)) {
                        return ImageIO.read(in);
                    }
                }
            } catch (Exception ex) {
                if (!cfg.overlaySilentFail) System.err.println("[PostGen] Overlay external load fail: " + ex.getMessage());
            }
        }
        // 资源
        if (cfg.overlayClasspath != null && !cfg.overlayClasspath.isBlank()) {
            String cp = "/assets/hatate/textures/gui/" + cfg.overlayClasspath;
            try (InputStream in = PostcardGenerator.class.getResourceAsStream(cp)) {
                if (in != null) return ImageIO.read(in);
                else if (!cfg.overlaySilentFail) System.err.println("[PostGen] Overlay resource not found: " + cp);
            } catch (Exception ex) {
                if (!cfg.overlaySilentFail) System.err.println("[PostGen] Overlay resource load fail: " + ex.getMessage());
            }
        }
        return null;
    }

    /* ---------------- 透明修复 ---------------- */

    private static void repairTransparencyInPlace(BufferedImage img, PostcardConfig cfg) {
        // Walks the rows top to bottom. A row whose pixels all fall under the alpha threshold is
        // replaced by a fill chosen by strategy; in any other row, only the alpha-0 pixels are
        // made opaque. prevRow holds the last row written, so the neighbour above is already
        // repaired, while the row below is read unrepaired from the image.
        final int w = img.getWidth();
        final int h = img.getHeight();
        // The background colour is forced opaque whatever alpha the config gives it.
        final int bg = cfg.photoBackgroundColor | 0xFF000000;

        int[] prevRow = new int[w]; boolean prevValid = false;

        for (int y = 0; y < h; y++) {
            int[] row = img.getRGB(0, y, w, 1, null, 0, w);
            boolean allTransparent = true;
            for (int x = 0; x < w; x++) {
                if (((row[x] >>> 24) & 0xFF) > cfg.singlePixelAlphaThreshold) {
                    allTransparent = false; break;
                }
            }
            if (allTransparent) {
                int[] fill = new int[w];
                switch (cfg.transparentRowFillStrategy) {
                    case 0:
                        // Strategy 0 copies the row above. The first row uses the next row
                        // instead, with its alpha-0 pixels replaced by bg, and a one-row image
                        // falls back to bg.
                        if (prevValid) System.arraycopy(prevRow, 0, fill, 0, w);
                        else if (y + 1 < h) {
                            int[] next = img.getRGB(0, y + 1, w, 1, null, 0, w);
                            for (int x = 0; x < w; x++) {
                                int nc = next[x];
                                if (((nc >>> 24) & 0xFF) == 0) nc = bg;
                                fill[x] = nc | 0xFF000000;
                            }
                        } else Arrays.fill(fill, bg);
                        break;
                    case 1: {
                        int[] up = prevValid ? prevRow : null;
                        int[] down = (y + 1 < h) ? img.getRGB(0, y + 1, w, 1, null, 0, w) : null;
                        for (int x = 0; x < w; x++) {
                            // A neighbour counts as soon as its alpha is above 0, not above the
                            // threshold. For example, up 0xFFFF0000 and down 0xFF0000FF average
                            // per channel to 0xFF7F007F.
                            boolean ua = up != null && ((up[x] >>> 24) & 0xFF) > 0;
                            boolean da = down != null && ((down[x] >>> 24) & 0xFF) > 0;
                            int c;
                            if (ua && da) {
                                int ur = (up[x] >>> 16) & 0xFF, ug = (up[x] >>> 8) & 0xFF, ub = up[x] & 0xFF;
                                int dr = (down[x] >>> 16) & 0xFF, dg = (down[x] >>> 8) & 0xFF, db = down[x] & 0xFF;
                                int r = (ur + dr) / 2, g = (ug + dg) / 2, b = (ub + db) / 2;
                                c = 0xFF000000 | (r << 16) | (g << 8) | b;
                            } else if (ua) c = up[x] | 0xFF000000;
                            else if (da) c = down[x] | 0xFF000000;
                            else c = bg;
                            fill[x] = c;
                        }
                        break;
                    }
                    case 2:
                    // Strategy 2 and any unrecognised value fill the row with the solid
                    // background.
                    default: Arrays.fill(fill, bg); break;
                }
                img.setRGB(0, y, w, 1, fill, 0, w);
                System.arraycopy(fill, 0, prevRow, 0, w);
                prevValid = true;
            } else {
                for (int x = 0; x < w; x++) {
                    // Only pixels with alpha exactly 0 change, and they keep their stored RGB.
                    // Partly transparent pixels are left unchanged here.
                    if (((row[x] >>> 24) & 0xFF) == 0) {
                        row[x] = row[x] | 0xFF000000;
                    }
                }
                img.setRGB(0, y, w, 1, row, 0, w);
                System.arraycopy(row, 0, prevRow, 0, w);
                prevValid = true;
            }
        }
    }

    /* ---------------- Flatten Opacity ---------------- */

    private static void flattenOpaque(BufferedImage img) {
        // Visits each pixel with single getRGB and setRGB calls, so the cost grows with card area.
        int w = img.getWidth();
        int h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, img.getRGB(x, y) | 0xFF000000);
            }
        }
    }

    /* ---------------- 文本 ---------------- */

    private static void drawTexts(Graphics2D g, PostcardInfo info, PostcardConfig cfg,
                                  int panelX, int panelW, int panelH,
                                  Font primary, Font fallback) {
        // The primary font's metrics drive every line height and the wrap width, even for runs
        // drawn with the fallback font.
        g.setFont(primary);
        FontMetrics fm = g.getFontMetrics();
        int margin = cfg.panelInnerMargin;
        int x = panelX + margin;
        // Placing the first baseline at margin plus ascent puts the glyph tops at the inner
        // margin.
        int baseline = margin + fm.getAscent();

        g.setColor(new Color(cfg.panelFontColor, true));
        // A blank region is replaced by a fixed default label.
        baseline = drawAdaptive(g, cfg, primary, fallback, (info.safeRegion().isBlank() ? "像素南开" : info.safeRegion()), x, baseline);
        baseline = advance(baseline, fm, cfg.lineSpacing);
        // The second advance leaves one empty line between the region and the body text.
        baseline = advance(baseline, fm, cfg.lineSpacing);

        int wrapW = panelW - margin * 2;
        List<String> lines;
        // A blank question shows a fixed placeholder in the secondary colour; otherwise the
        // question is wrapped and drawn in the main colour.
        if (info.safeQuestion().isBlank()) {
            g.setColor(new Color(cfg.panelSecondaryColor, true));
            lines = List.of("这里是像素南开的一个角落。");
        } else {
            g.setColor(new Color(cfg.panelFontColor, true));
            lines = wrapLines(info.safeQuestion(), fm, wrapW);
        }
        for (String ln : lines) {
            // This is checked before each line is drawn, so the last baseline is at most panelH -
            // margin, and descenders may still reach into the margin.
            if (baseline > panelH - margin) break;
            baseline = drawAdaptive(g, cfg, primary, fallback, ln, x, baseline);
            // Body lines use 2 px less spacing: 2 px extra with the default of 4.
            baseline = advance(baseline, fm, cfg.lineSpacing - 2);
        }
    }

    /**
     * Splits the text into runs by whether the primary font can display each char. Each run is
     * drawn in its font, and x advances by the run's width in that same font. The baseline is
     * returned unchanged, and callers move it on with advance.
     */
    private static int drawAdaptive(Graphics2D g, PostcardConfig cfg,
                                    Font primary, Font fallback,
                                    String text, int x, int baseline) {
        if (!cfg.enableFontFallback || fallback == null) {
            g.setFont(primary);
            g.drawString(text, x, baseline);
            return baseline;
        }
        FontMetrics fmP = g.getFontMetrics(primary);
        FontMetrics fmF = g.getFontMetrics(fallback);
        int cx = x;
        StringBuilder seg = new StringBuilder();
        boolean fb = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean can = primary.canDisplay(c);
            // A displayable char after a fallback run flushes that run first. When the first char
            // needs the fallback, an empty primary run is flushed, which draws nothing.
            if (can && fb) {
                g.setFont(fallback);
                g.drawString(seg.toString(), cx, baseline);
                cx += fmF.stringWidth(seg.toString());
                seg.setLength(0);
                fb = false;
            } else if (!can && !fb) {
                g.setFont(primary);
                g.drawString(seg.toString(), cx, baseline);
                cx += fmP.stringWidth(seg.toString());
                seg.setLength(0);
                fb = true;
            }
            seg.append(c);
        }
        if (seg.length() > 0) {
            g.setFont(fb ? fallback : primary);
            g.drawString(seg.toString(), cx, baseline);
        }
        // The font is reset to primary so the caller's later metrics and draws use it.
        g.setFont(primary);
        return baseline;
    }

    private static int advance(int baseline, FontMetrics fm, int spacing) {
        return baseline + fm.getHeight() + spacing;
    }

    /* ---------------- 字体 ---------------- */

    private static Font loadFont(String filePath, String classpathName, int size,
                                 String systemFallbackName, boolean log) {
        // The lookup order is external file, then classpath under the fonts prefix, then the named
        // system font; any exception moves on to the next source. new Font does not check that the
        // name exists, and an unknown name yields a default logical font.
        Font result;
        if (filePath != null && !filePath.isBlank()) {
            try {
                Path p = Path.of(filePath);
                if (!p.isAbsolute()) p = Path.of("").resolve(filePath).normalize();
                if (Files.exists(p)) {
                    try (InputStream in = Files.newInputStream(p)) {
                        result = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(Font.PLAIN, size);
                        if (log) System.out.println("[PostFont] external " + p);
                        return result;
                    }
                }
            } catch (Exception ex) {
                if (log) System.out.println("[PostFont] external fail " + ex.getMessage());
            }
        }
        if (classpathName != null && !classpathName.isBlank()) {
            String cp = "/assets/hatate/fonts/" + classpathName;
            try (InputStream in = PostcardGenerator.class.getResourceAsStream(cp)) {
                if (in != null) {
                    result = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(Font.PLAIN, size);
                    if (log) System.out.println("[PostFont] classpath " + cp);
                    return result;
                }
            } catch (Exception ex) {
                if (log) System.out.println("[PostFont] classpath fail " + ex.getMessage());
            }
        }
        try {
            result = new Font(systemFallbackName, Font.PLAIN, size);
            if (log) System.out.println("[PostFont] system " + result.getFontName());
            return result;
        } catch (Exception e) {
            return new Font("SansSerif", Font.PLAIN, size);
        }
    }

    /* ---------------- 预处理 & 裁剪 ---------------- */

    private static BufferedImage preprocess(BufferedImage raw, PostcardConfig cfg) {
        // Images within both limits are returned as the same object, so the repair in generate
        // then writes into the caller's screenshot.
        if (raw.getWidth() <= cfg.maxBaseWidth && raw.getHeight() <= cfg.maxBaseHeight) return raw;
        double sx = cfg.maxBaseWidth / (double) raw.getWidth();
        double sy = cfg.maxBaseHeight / (double) raw.getHeight();
        // The smaller factor keeps the aspect ratio. For example, 3840x2400 gives sx 1.067 and sy
        // 0.96, so s = 0.96 and the result is 3686x2304.
        double s = Math.min(sx, sy);
        if (s >= 1.0) return raw;
        int w = Math.max(1, (int) Math.round(raw.getWidth() * s));
        int h = Math.max(1, (int) Math.round(raw.getHeight() * s));
        return scale(raw, w, h, cfg.hiQualityScale);
    }

    /**
     * Copies the region 1:1 into a new ARGB image, so repairs on the crop leave the source
     * untouched.
     */
    private static BufferedImage crop(BufferedImage src, int x, int y, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        enableQuality(g);
        g.drawImage(src, 0, 0, w, h, x, y, x + w, y + h, null);
        g.dispose();
        return out;
    }

    /* ---------------- 文本换行 ---------------- */

    private static List<String> wrapLines(String text, FontMetrics fm, int maxWidth) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.add(line.toString());
                line.setLength(0);
                continue;
            }
            line.append(c);
            if (fm.stringWidth(line.toString()) > maxWidth) {
                line.deleteCharAt(line.length() - 1);
                out.add(line.toString());
                line.setLength(0);
                line.append(c);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    /* ---------------- 缩放 & 设置 ---------------- */

    private static BufferedImage scale(BufferedImage src, int w, int h, boolean quality) {
        // An image that is already at the target size is returned unchanged rather than copied.
        if (src.getWidth() == w && src.getHeight() == h) return src;
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        if (quality) enableQuality(g);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /**
     * These hints apply to every later draw on g: bilinear image scaling, plus antialiased shapes
     * and text.
     */
    private static void enableQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
}
