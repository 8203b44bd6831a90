/*
 * Edits one NPC definition loaded from NPCStorage: name, system prompt, skin source, model and
 * value, and comma-separated tasks, with a live skin preview beside the form. Skin edits are
 * written into def.skin and pushed through ClientSkinTextures (cache invalidation plus an
 * editor-only model override) so the preview reloads; tick polls the controls to catch typed
 * changes. Save and delete send packets to the server and then close, and closing restores the
 * skin captured when the editor opened. Form widgets are kept in a parallel list with their
 * unscrolled Y positions so the wheel can shift the whole form.
 */
package club.melvorio.mc.mamizou.client.gui;

import club.melvorio.mc.mamizou.client.gui.components.SkinPreviewWidget;
import club.melvorio.mc.mamizou.client.skin.ClientSkinTextures;
import club.melvorio.mc.mamizou.network.packet.DeleteNpcPacket;
import club.melvorio.mc.mamizou.network.packet.SaveNpcDataPacket;
import club.melvorio.mc.mamizou.skin.SkinData;
import club.melvorio.mc.mamizou.storage.NPCStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rebuilt entirely by init on open and on every resize.
 */
public class NPCEditorScreen extends Screen {

    private final String npcId;
    private EditBox nameBox;
    private MultiLineEditBox promptBox;
    private NPCStorage.NPCDef def;
    private CycleButton<SkinData.SourceType> sourceTypeBtn;
    private CycleButton<SkinData.ModelType> modelTypeBtn;
    private EditBox skinValueBox;
    private EditBox tasksBox;

    /**
     * Unscrolled label positions; render subtracts scrollOffset so labels follow their fields.
     */
    private int labelX;
    private int fieldX;
    private int nameY;
    private int promptY;
    private int skinSelectorsY;
    private int skinValueY;
    private int tasksY;

    /**
     * Indexes match baseYPositions, which holds each widget's Y at scroll 0.
     */
    private final List<AbstractWidget> scrollables = new ArrayList<>();
    private final List<Integer> baseYPositions = new ArrayList<>();
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int contentBottom = 0;

    private SkinPreviewWidget skinPreviewWidget;
    private SkinData.SourceType lastSourceType;
    private SkinData.ModelType lastModelType;
    private String lastSkinValue;
    /** The definition's skin when the editor opened; the preview changes def.skin until a save. */
    private SkinData openedSkin;

    public NPCEditorScreen(String npcId) {
        super(Component.translatable("gui.mamizou.npc_editor.title", npcId));
        this.npcId = npcId;
    }

    @Override
    protected void init() {
        // Clearing first keeps repeated init calls from stacking duplicate widgets.
        this.clearWidgets();
        Map<String, NPCStorage.NPCDef> map = NPCStorage.loadAll();
        // An id missing from storage gets a fresh definition, whose id is then set to the one
        // being edited.
        def = map.getOrDefault(npcId, new NPCStorage.NPCDef());
        if (def.id == null) def.id = npcId;
        // Captured only on the first init, so a resize does not overwrite the opening skin with a
        // preview edit.
        if (openedSkin == null) openedSkin = def.skin;

        // Example at width 500: formWidth 400, fieldWidth 290, labelX 50 and fieldX 154.
        int formWidth = Math.min(400, this.width - 60);
        int centerX = this.width / 2;
        int fieldWidth = formWidth - 110;
        int labelWidth = 100;
        this.labelX = centerX - formWidth / 2;
        this.fieldX = labelX + labelWidth + 4;
        int top = Math.max(30, this.height / 12);
        int y = top;
        int h = 20;
        int gap = 26;
        this.nameY = y;
        nameBox = new EditBox(this.font, fieldX, nameY, fieldWidth, h, Component.translatable("gui.mamizou.npc_editor.name"));
        nameBox.setValue(def.name);
        this.addRenderableWidget(nameBox);
        y += gap;
        this.promptY = y;
        // Prompt height follows a quarter of the screen, kept between 120 and 180.
        int promptHeight = Math.min(180, Math.max(120, this.height / 4));
        promptBox = new MultiLineEditBox(this.font, fieldX, promptY, fieldWidth, promptHeight, Component.translatable("gui.mamizou.npc_editor.prompt"), Component.empty());
        promptBox.setValue(def.systemPrompt == null ? "" : def.systemPrompt);
        this.addRenderableWidget(promptBox);
        y += promptHeight + 10;
        this.skinSelectorsY = y;
        int btnWidth = (fieldWidth - 6) / 2;
        sourceTypeBtn = this.addRenderableWidget(CycleButton.builder((SkinData.SourceType v) -> Component.literal(v.name()))
                .withValues(SkinData.SourceType.values())
                .withInitialValue(def.skin.getSourceType())
                .create(fieldX, skinSelectorsY, btnWidth, h, Component.translatable("gui.mamizou.npc_editor.source"), (btn, val) -> {
                    // Runs only on a click after init has finished, so skinValueBox and
                    // modelTypeBtn are already built.
                    def.skin = new SkinData(val, skinValueBox.getValue(), modelTypeBtn.getValue());
                    ClientSkinTextures.invalidate(def.id);
                    refreshPreviewTexture();
                }));
        modelTypeBtn = this.addRenderableWidget(CycleButton.builder((SkinData.ModelType v) -> Component.literal(v.name()))
                .withValues(SkinData.ModelType.values())
                .withInitialValue(def.skin.getModelType())
                .displayOnlyValue()
                .create(fieldX + btnWidth + 6, skinSelectorsY, btnWidth, h, Component.translatable("gui.mamizou.npc_editor.model"), (btn, val) -> {
                    // Keeps the current source and value and swaps only the model; the override
                    // lets the preview show the chosen model before saving.
                    def.skin = new SkinData(def.skin.getSourceType(), def.skin.getValue(), val);
                    ClientSkinTextures.setEditorModelOverride(def.id, val);
                    ClientSkinTextures.invalidate(def.id);
                    refreshPreviewTexture();
                }));
        // Seeds change detection so tick reacts only to edits, not to the loaded values.
        lastSourceType = def.skin.getSourceType();
        lastModelType = def.skin.getModelType();
        lastSkinValue = def.skin.getValue();
        y += gap;
        this.skinValueY = y;
        skinValueBox = new EditBox(this.font, fieldX, skinValueY, fieldWidth, h, Component.translatable("gui.mamizou.npc_editor.skin"));
        skinValueBox.setMaxLength(512);
        skinValueBox.setValue(def.skin.getValue());
        this.addRenderableWidget(skinValueBox);
        y += gap;
        this.tasksY = y;
        tasksBox = new EditBox(this.font, fieldX, tasksY, fieldWidth, h, Component.translatable("gui.mamizou.npc_editor.tasks"));
        tasksBox.setMaxLength(2048);
        // Tasks are shown joined by commas and parsed back by onSave.
        tasksBox.setValue(String.join(",", def.associatedTasks));
        this.addRenderableWidget(tasksBox);
        y += gap;
        int buttonsY = y;
        int buttonCount = 5;
        int spacing = 6;
        // Five buttons share fieldWidth with 6-pixel gaps, and the leftover pixels go one each to
        // the first buttons. Example: fieldWidth 290 gives 266 for buttons, 53 each with remainder
        // 1, so save is 54 and the rest 53, filling exactly 290.
        int totalSpacing = spacing * (buttonCount - 1);
        int totalWidth = fieldWidth - totalSpacing;
        int baseWidth = totalWidth / buttonCount;
        int remainder = totalWidth % buttonCount;

        int curX = fieldX;
        Button saveBtn = Button.builder(Component.translatable("gui.mamizou.npc_editor.save"), b -> onSave())
            .pos(curX, buttonsY).size(baseWidth + (remainder-- > 0 ? 1 : 0), h).build();
        curX = saveBtn.getX() + saveBtn.getWidth() + spacing;
        Button delBtn = Button.builder(Component.translatable("gui.mamizou.npc_editor.delete"), b -> onDelete())
            .pos(curX, buttonsY).size(baseWidth + (remainder-- > 0 ? 1 : 0), h).build();
        curX = delBtn.getX() + delBtn.getWidth() + spacing;
        Button tasksBtn = Button.builder(Component.translatable("gui.mamizou.npc_editor.tasks"), b -> openTaskEditor())
            .pos(curX, buttonsY).size(baseWidth + (remainder-- > 0 ? 1 : 0), h).build();
        curX = tasksBtn.getX() + tasksBtn.getWidth() + spacing;
        Button apiBtn = Button.builder(Component.translatable("gui.mamizou.npc_editor.api"), b -> openApiConfig())
            .pos(curX, buttonsY).size(baseWidth + (remainder-- > 0 ? 1 : 0), h).build();
        curX = apiBtn.getX() + apiBtn.getWidth() + spacing;
        Button closeBtn = Button.builder(Component.translatable("gui.mamizou.npc_editor.close"), b -> onClose())
            .pos(curX, buttonsY).size(baseWidth + (remainder-- > 0 ? 1 : 0), h).build();
        this.addRenderableWidget(saveBtn);
        this.addRenderableWidget(delBtn);
        this.addRenderableWidget(tasksBtn);
        this.addRenderableWidget(apiBtn);
        this.addRenderableWidget(closeBtn);

        y = buttonsY + h + 8;
        // contentBottom adds a 20-pixel margin below the buttons and sets how far the form can
        // scroll.
        contentBottom = y + 20;
        scrollables.clear();
        baseYPositions.clear();
        // Base positions are recorded at offset 0, so scroll is reset before registering.
        scrollOffset = 0;
        registerScrollable(nameBox);
        registerScrollable(promptBox);
        registerScrollable(sourceTypeBtn);
        registerScrollable(modelTypeBtn);
        registerScrollable(skinValueBox);
        registerScrollable(tasksBox);
        registerScrollable(saveBtn);
        registerScrollable(delBtn);
        registerScrollable(tasksBtn);
        registerScrollable(apiBtn);
        registerScrollable(closeBtn);
        computeMaxScroll();

        int previewSize = Math.min(140, Math.max(100, this.height / 4));
        // The preview goes left of the labels, or to the right edge when less than 10 pixels would
        // remain; it is not registered as scrollable and stays put.
        int previewX = labelX - previewSize - 12;
        if (previewX < 10) previewX = this.width - previewSize - 10;
        int previewY = Math.max(20, this.height / 10);
        skinPreviewWidget = new SkinPreviewWidget(previewX, previewY, previewSize, previewSize, npcId);
        // Passes true for a slim (ALEX) model.
        skinPreviewWidget.updateSkin(ClientSkinTextures.fetchOrLoad(skinPreviewWidget.getOrCreateEntity()), lastModelType == SkinData.ModelType.ALEX);
        applyLiveModelOverride();
    }

    private void registerScrollable(AbstractWidget w) {
        if (w == null) return;
        scrollables.add(w);
        baseYPositions.add(w.getY());
    }

    /**
     * Example: contentBottom 300 and height 240 leave 210 visible, so maxScroll is 90; a form that
     * fits gives 0 and disables scrolling.
     */
    private void computeMaxScroll() {
        maxScroll = Math.max(0, contentBottom - (this.height - 30));
    }

    private void applyScroll() {
        for (int i = 0; i < scrollables.size(); i++) {
            var w = scrollables.get(i);
            // Positions are set from the base each time, so repeated calls with the same offset
            // change nothing.
            w.setY(baseYPositions.get(i) - scrollOffset);
        }
    }

    public void openTaskEditor() {
        // Replaces this screen directly instead of going through onClose.
        Minecraft.getInstance().setScreen(new TaskEditorScreen(def.id));
    }

    private void openApiConfig() {
        Minecraft.getInstance().setScreen(new ApiConfigScreen(this));
    }

    private void applyLiveModelOverride() {
        ClientSkinTextures.setEditorModelOverride(npcId, modelTypeBtn.getValue());
        ClientSkinTextures.invalidate(npcId);
    }

    private void refreshPreviewTexture() {
        if (skinPreviewWidget != null) {
            skinPreviewWidget.updateSkin(ClientSkinTextures.fetchOrLoad(skinPreviewWidget.getOrCreateEntity()), modelTypeBtn.getValue() == SkinData.ModelType.ALEX);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Polls the model selector every tick and re-applies the override and preview when it
        // changes. A typed skin value is picked up the same way.
        if (modelTypeBtn.getValue() != lastModelType) {
            lastModelType = modelTypeBtn.getValue();
            applyLiveModelOverride();
            refreshPreviewTexture();
        }
        refreshPreviewIfChanged();
    }

    /**
     * Collects every field into def and sends it; the preview override is cleared and the cache
     * invalidated so textures reload from the saved data.
     */
    private void onSave() {
        def.name = nameBox.getValue();
        def.systemPrompt = promptBox.getValue();
        def.skin = new SkinData(sourceTypeBtn.getValue(), skinValueBox.getValue(), modelTypeBtn.getValue());
        def.associatedTasks.clear();
        // Splits on commas, trims and skips blanks: "a, ,b" becomes a and b.
        for (String s : tasksBox.getValue().split(",")) {
            s = s.trim();
            if (!s.isEmpty()) def.associatedTasks.add(s);
        }
        PacketDistributor.sendToServer(new SaveNpcDataPacket(def.id, def.name, def.skin.getSourceType().name(), def.skin.getValue(), def.skin.getModelType().name(), def.systemPrompt, def.associatedTasks));
        ClientSkinTextures.clearEditorModelOverride(def.id);
        ClientSkinTextures.invalidate(def.id);
        this.onClose();
    }

    /**
     * Leaving drops what only the preview used: the editor-only model override and the unsaved
     * skin in the definition. After a save the server's update brings the saved skin.
     */
    @Override
    public void onClose() {
        def.skin = openedSkin;
        ClientSkinTextures.clearEditorModelOverride(def.id);
        ClientSkinTextures.invalidate(def.id);
        super.onClose();
    }

    private void onDelete() {
        PacketDistributor.sendToServer(new DeleteNpcPacket(def.id));
        // Removes the NPC from client storage at once rather than waiting on the server.
        NPCStorage.clientRemove(def.id);
        ClientSkinTextures.clearEditorModelOverride(def.id);
        ClientSkinTextures.invalidate(def.id);
        this.onClose();
    }

    private void refreshPreviewIfChanged() {
        if (skinPreviewWidget == null) return;
        SkinData.SourceType curSrc = sourceTypeBtn.getValue();
        SkinData.ModelType curModel = modelTypeBtn.getValue();
        String curVal = skinValueBox.getValue();
        // EditBox values are compared by content, so retyping the same text does nothing.
        if (curSrc != lastSourceType || curModel != lastModelType || !curVal.equals(lastSkinValue)) {
            lastSourceType = curSrc;
            lastModelType = curModel;
            lastSkinValue = curVal;
            // As the source button does, the preview loads the skin from the edited definition.
            def.skin = new SkinData(curSrc, curVal, curModel);
            ClientSkinTextures.invalidate(def.id);
            skinPreviewWidget.updateSkin(ClientSkinTextures.fetchOrLoad(skinPreviewWidget.getOrCreateEntity()), curModel == SkinData.ModelType.ALEX);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // While the form is taller than the screen, every wheel event scrolls it and none reach
        // child widgets such as the prompt box.
        if (maxScroll > 0) {
            // 24 pixels per notch, kept within 0 and maxScroll.
            scrollOffset -= (int) Math.signum(scrollY) * 24;
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            applyScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The preview is not added as a child widget, so mouse events are forwarded to it by hand
        // before the normal handling.
        if (skinPreviewWidget != null && skinPreviewWidget.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (skinPreviewWidget != null && skinPreviewWidget.mouseReleased(mouseX, mouseY, button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (skinPreviewWidget != null && skinPreviewWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (skinPreviewWidget != null) {
            skinPreviewWidget.render(gfx, mouseX, mouseY, partialTick);
        }
        // Reapplied every frame so widget positions match scrollOffset before they draw.
        applyScroll();
        super.render(gfx, mouseX, mouseY, partialTick);

        int color = 0xFFFFFFFF;
        int off = scrollOffset;
        gfx.drawString(this.font, Component.translatable("gui.mamizou.npc_editor.name").getString()+":", labelX, nameY + 6 - off, color, false);
        gfx.drawString(this.font, Component.translatable("gui.mamizou.npc_editor.prompt").getString()+":", labelX, promptY + 6 - off, color, false);
        gfx.drawString(this.font, Component.translatable("gui.mamizou.npc_editor.skin").getString()+":", labelX, skinSelectorsY + 6 - off, color, false);
        gfx.drawString(this.font, Component.translatable("gui.mamizou.npc_editor.skin").getString()+" Value:", labelX, skinValueY + 6 - off, color, false);
        gfx.drawString(this.font, Component.translatable("gui.mamizou.npc_editor.tasks").getString()+":", labelX, tasksY + 6 - off, color, false);

        if (maxScroll > 0) {
            // The thumb shrinks as hidden content grows. Example: height 240, contentBottom 300,
            // maxScroll 90 gives 240 × 0.7 = 168; at offset 45 it starts at (240 − 168) × 0.5 =
            // 36.
            int barHeight = Math.max(24, (int) (this.height * (1.0f - (float)maxScroll / contentBottom)));
            int barY = (int) ((this.height - barHeight) * ((float) scrollOffset / maxScroll));
            gfx.fill(this.width - 6, barY + 2, this.width - 2, barY + barHeight, 0x80000000);
        }
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        super.resize(mc, width, height);
        // init reloads def from storage and rebuilds the form, so scroll returns to the top.
        this.init();
    }
}
