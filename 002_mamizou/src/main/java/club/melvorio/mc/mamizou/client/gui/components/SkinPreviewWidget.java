/*
 * Shows an NPC entity in a box that the user turns by dragging horizontally, and the resulting yaw
 * is passed to InventoryScreen's entity preview each frame. The entity is created lazily in the
 * current level and then kept; without a level there is no entity and nothing is drawn. The mouse
 * handlers are not overrides, so the parent screen must forward its clicks, drags and releases.
 */
package club.melvorio.mc.mamizou.client.gui.components;

import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** 可拖拽旋转的实体预览组件。 */
public class SkinPreviewWidget implements Renderable {
    private int x, y, w, h; // 可由父屏幕更新
    /**
     * In degrees; starts facing 180 and is wrapped by Mth.wrapDegrees after each drag.
     */
    private float yaw = 180f;
    private boolean dragging;
    private int lastMouseX;
    private NPCEntity entity;
    private final String npcId; // 用于绑定外观

    public SkinPreviewWidget(int x, int y, int w, int h, String npcId) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.npcId = npcId;
    }

    /** 动态设置位置。 */
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    /** 动态设置尺寸。 */
    public void setSize(int w, int h) { this.w = w; this.h = h; }

    public NPCEntity getOrCreateEntity() {
        if (entity == null) {
            Minecraft mc = Minecraft.getInstance();
            net.minecraft.world.level.Level level = mc.level;
            if (level == null) return null;
            entity = new NPCEntity(ModEntities.NPC.get(), level);
            entity.setNpcId(npcId);
        }
        return entity;
    }

    /**
     * Sets the preview texture on the cached entity, creating the entity if needed; without a
     * level nothing happens.
     */
    public void updateSkin(ResourceLocation tex, boolean slim) {
        NPCEntity e = getOrCreateEntity();
        if (e != null) e.setPreviewTexture(tex);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        NPCEntity e = getOrCreateEntity();
        if (e == null) return;
        // 背景
        int bg = 0x40000000;
        gfx.fill(x,y,x+w,y+h,bg);
        int centerX = x + w/2;
        int centerY = y + h - 10;
        // 根据框大小动态缩放
        int scale = Math.min(w,h)/2;
        try {
            // Any exception from the preview call is swallowed, leaving only the background for
            // that frame.
            InventoryScreen.renderEntityInInventoryFollowsMouse(gfx, centerX, centerY, scale, 0, 0, yaw, 0.0f, 0.0f, e);
        } catch (Throwable ignored) {}
    }

    // 拖拽旋转
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Edges are inclusive; a press inside the box starts a drag and claims the click.
        if (mouseX >= x && mouseX <= x+w && mouseY >= y && mouseY <= y+h) {
            dragging = true; lastMouseX = (int)mouseX; return true; }
        return false;
    }
    /**
     * Returns false so the parent keeps handling the release.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) { dragging=false; return false; }
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Each pixel of horizontal drag turns the model 2 degrees: dragging 15 px right from 185
        // reaches 215, which wrapDegrees brings to -145.
        if (dragging) { int dx=(int)mouseX-lastMouseX; lastMouseX=(int)mouseX; yaw += dx*2f; yaw = Mth.wrapDegrees(yaw); return true; }
        return false;
    }
}
