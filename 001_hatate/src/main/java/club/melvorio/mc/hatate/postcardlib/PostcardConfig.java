/*
 * Holds the mutable public settings that the postcard generator reads: card aspect ratio,
 * downscale limits, panel layout and colours, font lookup order, transparent-row repair and the
 * corner overlay. The generator builds one of these with all defaults when it is passed null.
 */
package club.melvorio.mc.hatate.postcardlib;

/**
 * 明信片生成配置（相机侧）。
 */
public class PostcardConfig {
    /**
     * The card's aspect ratio is R = targetRatioW / targetRatioH, about 1.435 here. The photo is
     * cropped so that photo width plus gap plus panel width matches R times the photo height.
     */
    public int targetRatioW = 165;
    public int targetRatioH = 115;

    public int maxBaseWidth = 4096;
    public int maxBaseHeight = 2304;

    public int panelMinWidth = 400;
    public int gap = 20;
    public int panelInnerMargin = 14;
    public int lineSpacing = 4;

    public int panelBackgroundColor = 0xFF711A5F;
    public int panelBorderColor = 0xFF93408A;
    public int photoBackgroundColor = 0xFF000000;

    // 主字体
    public String panelFontFile = "";
    public String panelFontClasspath = "zpix.ttf";
    public int panelFontSize = 32;
    public int panelFontColor = 0xFFFFFFFF;

    // 备用字体
    public boolean enableFontFallback = true;
    public String panelFallbackFile = "";
    public String panelFallbackClasspath = "zpix.ttf";
    /**
     * When this is null, the fallback font is loaded at panelFontSize.
     */
    public Integer panelFallbackFontSize = null;

    public int panelSecondaryColor = 0xFFE3CBE0;
    public String panelSystemFontName = "SansSerif";
    public String panelSystemFallbackFontName = "Dialog";

    // 透明修复
    public boolean repairTransparentRows = true;
    public int transparentRowFillStrategy = 1; // 0 复制相邻行 1 上下混合 2 纯色
    /**
     * A row counts as fully transparent only when every pixel in it has alpha at or below this
     * value.
     */
    public int singlePixelAlphaThreshold = 4;

    public boolean hiQualityScale = true;
    public boolean debugFontLog = false;
    public boolean debugRepairLog = false;

    // Overlay（可选）
    public boolean overlayEnabled = true;
    public String externalOverlayFile = "";          // 外部优先
    public String overlayClasspath = "voxelnku_icon.png"; // mod 资源
    public double overlayScale = 0.12;              // 相对卡片宽度
    public int overlayMargin = 8;
    public boolean overlaySilentFail = true;
}
