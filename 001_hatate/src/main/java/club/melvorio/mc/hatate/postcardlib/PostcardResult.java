package club.melvorio.mc.hatate.postcardlib;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * 明信片生成结果。
 *
 * @param image        最终拼接后的 {@link BufferedImage}
 * @param photoRect    左侧照片矩形区域
 * @param panelRect    右侧信息面板矩形区域
 */
public record PostcardResult(BufferedImage image, Rectangle photoRect, Rectangle panelRect) {

    /**
     * This is the image width, which equals photo width + gap + panel width. Height equals the
     * photo height.
     */
    public int cardWidth() {
        return image.getWidth();
    }

    public int cardHeight() {
        return image.getHeight();
    }
}
