/*
 * Shows a generated postcard as a scaled, centred preview with save and exit buttons, and writes
 * that image as a new PNG in the game's screenshots folder. create reads the screenshot, generates
 * the first result and builds the screen. The constructor then uploads that result as a texture.
 * updateQuestion regenerates from the kept base image and re-uploads, closing the previous native
 * image and texture first. render recomputes the layout every frame from the current screen size
 * and the card size, so the buttons follow window resizes. onClose releases the texture and native
 * image.
 */
package club.melvorio.mc.hatate.client.screen;

import club.melvorio.mc.hatate.postcardlib.ImageBridge;
import club.melvorio.mc.hatate.postcardlib.PostcardConfig;
import club.melvorio.mc.hatate.postcardlib.PostcardGenerator;
import club.melvorio.mc.hatate.postcardlib.PostcardInfo;
import club.melvorio.mc.hatate.postcardlib.PostcardResult;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 明信片预览/保存界面：
 * - 原始大文件见 baseScreenshot
 * - 当前生成（可保存）的版本为 PostcardResult.image
 * - 保存成功后生成新文件，不覆盖原图。
 */
public class PostcardScreen extends Screen {
    /**
     * Sizes and gaps in GUI pixels, read only by computeLayout to fit the card and the button row
     * into the screen.
     */
    private static final int BUTTON_W = 90;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 14;
    private static final int GAP_CARD_BUTTONS = 24; // 图像与按钮之间垂直间距
    private static final int SIDE_MARGIN_MIN = 16;
    private static final int TOP_MARGIN_MIN = 16;
    private static final int BOTTOM_MARGIN = 20; // 底部预留

    // 输出文件时间格式
    private static final SimpleDateFormat OUT_FMT = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

    /**
     * 调试开关。
     */
    public static boolean DEBUG_POSTCARD = false;

    /**
     * Goes into both the texture location and the saved file name, so different shots get
     * different names.
     */
    private final long shotId;
    private final Path baseScreenshot;
    private final String region;
    private final double distance;
    /**
     * Kept in memory so updateQuestion can regenerate without reading the screenshot file again.
     */
    private final BufferedImage baseImage; // 原图
    private String question; // 问题（更新后重新生成明信片）
    private PostcardResult result; // 当前预览结果（保存的是这个版本）

    /**
     * GPU-side copy of result.image(); these three are always replaced together in
     * uploadResultAsTexture, and render draws through texId.
     */
    private NativeImage nativeImage;
    private DynamicTexture texture;
    private ResourceLocation texId;

    private Button saveBtn;
    private Button exitBtn;

    /**
     * Card rectangle in screen coordinates; rewritten by computeLayout on every render call.
     */
    private int frameX, frameY, frameW, frameH;
    private double scale = 1.0;

    /**
     * Null region or question becomes an empty string for later regenerations; the texture upload
     * happens here so texId is valid before the first render.
     */
    public PostcardScreen(long shotId, Path baseScreenshot, PostcardResult initialResult, BufferedImage baseImage, String region, double distance, String question) {
        super(Component.literal("明信片"));
        this.shotId = shotId;
        this.baseScreenshot = baseScreenshot;
        this.result = initialResult;
        this.baseImage = baseImage;
        this.region = region == null ? "" : region;
        this.distance = distance;
        this.question = question == null ? "" : question;
        uploadResultAsTexture();
    }

    /**
     * ImageIO.read returns null when no reader can decode the file, which is turned into an
     * IOException; region and question reach the generator here without the constructor's null
     * handling.
     */
    public static PostcardScreen create(long shotId, Path baseScreenshot, String region, double distance, String question) throws IOException {
        BufferedImage base = ImageIO.read(baseScreenshot.toFile());
        if (base == null) throw new IOException("无法读取截图");
        PostcardConfig cfg = new PostcardConfig();
        PostcardResult res = PostcardGenerator.generate(base, new PostcardInfo(region, distance, question), cfg);
        return new PostcardScreen(shotId, baseScreenshot, res, base, region, distance, question);
    }

    /**
     * Closes the old image and texture before building new ones; the nanoTime suffix gives every
     * upload its own location, even for the same shot.
     */
    private void uploadResultAsTexture() {
        if (nativeImage != null) nativeImage.close();
        if (texture != null) {
            texture.close();
        }
        nativeImage = ImageBridge.toNative(result.image());
        texture = new DynamicTexture(nativeImage);
        texId = Minecraft.getInstance().getTextureManager().register(
                "hatate_postcard_final/" + shotId + "_" + System.nanoTime(),
                texture
        );
    }

    public long getShotId() {
        return shotId;
    }

    /**
     * 外部更新描述，并刷新当前预览图
     */
    public void updateQuestion(String newQuestion) {
        // A null or blank question is ignored and the current preview stays.
        if (newQuestion == null || newQuestion.isBlank()) return;
        this.question = newQuestion;
        // question is already replaced before this point, so if generation fails the preview keeps
        // the old card and the error goes to the player in red.
        try {
            PostcardConfig cfg = new PostcardConfig();
            this.result = PostcardGenerator.generate(baseImage, new PostcardInfo(region, distance, question), cfg);
            uploadResultAsTexture();
        } catch (Exception ex) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("§c更新描述失败: " + ex.getMessage()), false);
            }
        }
    }

    /**
     * Both buttons start at 0,0; computeLayout moves them on each render. Save runs save(), exit
     * runs onClose().
     */
    @Override
    protected void init() {
        saveBtn = addRenderableWidget(Button.builder(Component.translatable("gui.hatate.postcard.save"), b -> save())
                .bounds(0, 0, BUTTON_W, BUTTON_H).build());
        exitBtn = addRenderableWidget(Button.builder(Component.translatable("gui.hatate.postcard.exit"), b -> onClose())
                .bounds(0, 0, BUTTON_W, BUTTON_H).build());
    }

    /**
     * Example: on a 480x270 screen with a 1200x800 card, margins are 16, availW=448,
     * availH=270-16-64=190, scale=min(0.373,0.2375)=0.2375, frame 285x190 at (97,16), buttons at
     * y=230.
     */
    private void computeLayout() {
        int screenW = this.width;
        int screenH = this.height;
        int origW = result.cardWidth();
        int origH = result.cardHeight();
        int sideMargin = Math.max(SIDE_MARGIN_MIN, screenW / 40);
        int topMargin = Math.max(TOP_MARGIN_MIN, screenH / 40);
        int availW = screenW - sideMargin * 2;
        int availH = screenH - topMargin - (BUTTON_H + GAP_CARD_BUTTONS + BOTTOM_MARGIN);
        // The floor of 10 keeps the scale positive on tiny windows, at the cost of letting the
        // card overflow the screen.
        if (availW < 10) availW = 10;
        if (availH < 10) availH = 10;
        // Taking the tighter axis keeps the card's aspect ratio while fitting both dimensions.
        scale = Math.min(availW / (double) origW, availH / (double) origH);
        if (scale <= 0) scale = 0.01;
        frameW = (int) Math.round(origW * scale);
        frameH = (int) Math.round(origH * scale);
        frameX = (screenW - frameW) / 2;
        frameY = topMargin + (availH - frameH) / 2;
        if (frameY < topMargin) frameY = topMargin;
        int buttonY = frameY + frameH + GAP_CARD_BUTTONS;
        if (buttonY + BUTTON_H + BOTTOM_MARGIN > screenH) {
            availH = screenH - topMargin - (BUTTON_H + GAP_CARD_BUTTONS + BOTTOM_MARGIN);
            if (availH < 10) availH = 10;
            scale = Math.min(availW / (double) origW, availH / (double) origH);
            if (scale <= 0) scale = 0.01;
            frameW = (int) Math.round(origW * scale);
            frameH = (int) Math.round(origH * scale);
            frameX = (screenW - frameW) / 2;
            frameY = topMargin + (availH - frameH) / 2;
            if (frameY < topMargin) frameY = topMargin;
            buttonY = frameY + frameH + GAP_CARD_BUTTONS;
        }
        // The two buttons are centred as one pair: 2*90+14=194 pixels wide, so
        // btnX=(480-194)/2=143 on a 480-wide screen.
        int totalBtnW = BUTTON_W * 2 + BUTTON_GAP;
        int btnX = (screenW - totalBtnW) / 2;
        saveBtn.setX(btnX);
        saveBtn.setY(buttonY);
        exitBtn.setX(btnX + BUTTON_W + BUTTON_GAP);
        exitBtn.setY(buttonY);
    }

    /**
     * Draw order matters: the background, then a dim overlay, a translucent shadow 4 pixels wider
     * than the frame, the card, the white border, the file name and finally the buttons.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        computeLayout();
        guiGraphics.fill(0, 0, width, height, 0xAA000000);
        guiGraphics.fill(frameX - 4, frameY - 4, frameX + frameW + 4, frameY + frameH + 4, 0x44000000);
        // Scales the whole card into the frame; the texture size passed is cardWidth x cardHeight,
        // so the uploaded image must have those dimensions.
        guiGraphics.blit(texId, frameX, frameY, frameW, frameH,
                0, 0, result.cardWidth(), result.cardHeight(), result.cardWidth(), result.cardHeight());
        int border = 0xFFFFFFFF;
        // Four 1-pixel strips sit just outside the frame: top, bottom, left, then right.
        guiGraphics.fill(frameX - 1, frameY - 1, frameX + frameW + 1, frameY, border);
        guiGraphics.fill(frameX - 1, frameY + frameH, frameX + frameW + 1, frameY + frameH + 1, border);
        guiGraphics.fill(frameX - 1, frameY - 1, frameX, frameY + frameH + 1, border);
        guiGraphics.fill(frameX + frameW, frameY - 1, frameX + frameW + 1, frameY + frameH + 1, border);
        // Puts the source file name 8 pixels above the bottom-left corner.
        guiGraphics.drawString(font, "原图: " + baseScreenshot.getFileName(), 8, height - 8 - font.lineHeight, 0xCCCCCC, false);
        // Only the buttons: Screen.render would draw the background a second time, over the card.
        saveBtn.render(guiGraphics, mouseX, mouseY, partialTick);
        exitBtn.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Writes result.image(), the current preview with its latest question, never the base
     * screenshot. The name combines the timestamp and shotId. On success the screen closes and
     * releases its texture. On IOException it stays open and shows the error.
     */
    private void save() {
        Minecraft mc = this.minecraft;
        if (mc == null) return;
        try {
            java.io.File dir = new java.io.File(mc.gameDirectory, "screenshots");
            if (!dir.exists()) dir.mkdirs();
            String fname = "postcard_" + OUT_FMT.format(new Date()) + "_" + shotId + ".png";
            java.io.File out = new java.io.File(dir, fname);
            ImageIO.write(result.image(), "PNG", out);
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("§a已保存明信片: " + out.getAbsolutePath()), false);
            }
            onClose();
        } catch (IOException ex) {
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("§c保存失败: " + ex.getMessage()), false);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the preview is open.
        return false;
    }

    @Override
    public void onClose() {
        // After this the texture and native image are closed, so texId must not be drawn again.
        super.onClose();
        if (texture != null) texture.close();
        if (nativeImage != null) nativeImage.close();
    }
}
