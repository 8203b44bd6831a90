/*
 * Holds a composed postcard image together with the screen rectangles of its photo and panel. The
 * card bounds are derived from those rectangles.
 */
package club.melvorio.mc.hatate.client.postcard;

import com.mojang.blaze3d.platform.NativeImage;

public record PostcardComposite(NativeImage image,
                                int photoX, int photoY, int photoW, int photoH,
                                int panelX, int panelY, int panelW, int panelH) {
    public int cardX() { return photoX; }
    public int cardY() { return photoY; }
    /**
     * With the panel placed at photoX + photoW + gap, this equals photoW + gap + panelW.
     */
    public int cardW() { return (panelX + panelW) - photoX; }
    public int cardH() { return photoH; }
}
