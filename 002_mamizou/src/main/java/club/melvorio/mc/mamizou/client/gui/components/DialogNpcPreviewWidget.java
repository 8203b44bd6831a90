/*
 * Draws a preview of an NPC that turns to follow the mouse through RenderEntityPreview. The NPC is
 * built once as a client-side entity in the current level and named from NPCStorage. Until a level
 * exists, no entity is created and a darker empty box is drawn, and creation is retried on the
 * next render.
 */
package club.melvorio.mc.mamizou.client.gui.components;

import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.registry.ModEntities;
import club.melvorio.mc.mamizou.storage.NPCStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;

/**
 * Reusable NPC preview widget for dialog edit layout.
 * Renders the live entity through RenderEntityPreview.
 */
public class DialogNpcPreviewWidget implements Renderable {
    private final String npcId; // used to build the entity and look up its display name
    private int x, y, w, h;
    private NPCEntity entity;

    public DialogNpcPreviewWidget(String npcId, int x, int y, int w, int h) {
        this.npcId = npcId;
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    /**
     * The custom name is copied from storage only at creation; getDisplayName reads storage on
     * every call, so a renamed NPC shows the new name there but not on the cached entity.
     */
    private NPCEntity createEntity() {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.level.Level level = mc.level;
        if (level == null) return null;
        NPCEntity e = new NPCEntity(ModEntities.NPC.get(), level);
        e.setNpcId(npcId);
        NPCStorage.NPCDef def = NPCStorage.get(npcId);
        if (def != null && def.name != null && !def.name.isBlank()) {
            e.setCustomName(net.minecraft.network.chat.Component.literal(def.name));
        }
        return e;
    }

    private NPCEntity getOrCreate() {
        if (entity == null) entity = createEntity();
        return entity;
    }

    public NPCEntity getEntity() { return getOrCreate(); }

    public String getDisplayName() {
        NPCStorage.NPCDef def = NPCStorage.get(npcId);
        if (def == null || def.name == null || def.name.isBlank()) {
            return npcId;
        }
        return def.name;
    }

    public void setBounds(int x, int y, int w, int h) { this.x=x; this.y=y; this.w=w; this.h=h; }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // background / frame
        NPCEntity e = getOrCreate();
        if (e == null) {
            gfx.fill(x,y,x+w,y+h, 0x40000000);
            return;
        }
        gfx.fill(x,y,x+w,y+h, 0x30000000); // subtle background
        int centerX = x + w/2;
        int bottomY = y + h - 4;
        // Model scale is 70% of the smaller side, held to 20..60: a 100x80 box gives 56, a 200x200
        // box gives 60, and a box 20 wide gives 20.
        int scale = (int)(Math.min(w,h) * 0.7f);
        if (scale < 20) scale = 20; // safety
        if (scale > 60) scale = 60; // clamp so it fits small boxes
        // Offsets run from the box centre to the mouse, so a cursor left of centre gives a
        // positive X offset, which RenderEntityPreview turns into angles.
        int rawOffsetX = centerX - mouseX; // simple orientation
        int rawOffsetY = (y + h/2) - mouseY;
        RenderEntityPreview.render(gfx, centerX, bottomY, scale, rawOffsetX, rawOffsetY, 0f, 0f, e);
    }
}
