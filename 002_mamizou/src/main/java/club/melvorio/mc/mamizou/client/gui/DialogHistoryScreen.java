/*
 * Shows a scrollable, word-wrapped transcript of the player's conversation with one NPC, opened
 * from and returning to a DialogScreen. On init it copies the parent's history snapshot, filters
 * and wraps it, then sends the server a history request; applyServerHistory later replaces the
 * lines with a given list. rawLines holds the filtered messages, and wrapped holds the
 * width-fitted rows that rendering, scrolling and the line count use. Screen blur is disabled
 * while the screen is open and restored in onClose.
 */
package club.melvorio.mc.mamizou.client.gui;

import club.melvorio.mc.mamizou.client.util.ScreenBlurController;
import club.melvorio.mc.mamizou.network.packet.RequestConversationHistoryPacket;
import club.melvorio.mc.mamizou.network.packet.ResetConversationPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class DialogHistoryScreen extends Screen {

    private final DialogScreen parent;
    private final String npcId;
    private final UUID playerUUID;

    private int scroll;
    private int lineHeight;
    private int historyTop;
    private int historyHeight;
    private int contentWidth;
    private int visibleLines;
    private final List<String> wrapped = new ArrayList<>();
    /**
     * Reassigned, not just cleared, by init and applyServerHistory; CopyAll and the reset button
     * read whichever list is current.
     */
    private List<String> rawLines = new ArrayList<>();
    private boolean blurPushed;

    public DialogHistoryScreen(DialogScreen parent, String npcId, UUID playerUUID) {
        super(Component.translatable("gui.mamizou.dialog_history.title", npcId));
        this.parent = parent;
        this.npcId = npcId;
        this.playerUUID = playerUUID;
        // Paired with the pop in onClose; the flag makes sure the restore runs once.
        if (!blurPushed) { ScreenBlurController.pushDisable(); blurPushed = true; }
    }

    /**
     * Derives the history box from the screen size. Example: height 240 and a 9-pixel font give
     * historyHeight 176, lineHeight 13 and 13 visible lines; visibleLines is at least 1, so scroll
     * bounds stay defined on tiny windows.
     */
    private void computeLayout() {
        historyTop = 44;
        historyHeight = this.height - historyTop - 20;
        this.lineHeight = this.font.lineHeight + 4;
        contentWidth = this.width - 40;
        visibleLines = Math.max(1, historyHeight / lineHeight);
    }

    /**
     * Splits each message into rows by taking the longest prefix that fits contentWidth and
     * continuing with the rest. Only a message's first row keeps its speaker prefix, so
     * continuation rows get the default color. Scroll is clamped afterwards because the row count
     * may have shrunk.
     */
    private void rebuildWrapped() {
        wrapped.clear();
        for (String raw : rawLines) {
            if (raw == null) continue;
            String rest = raw;
            while (!rest.isEmpty()) {
                String part = this.font.plainSubstrByWidth(rest, contentWidth);
                wrapped.add(part);
                // The prefix was the whole remainder, so this message is finished.
                if (part.length() >= rest.length()) break;
                rest = rest.substring(part.length());
            }
        }
        scroll = Mth.clamp(scroll, 0, Math.max(0, wrapped.size() - visibleLines));
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        super.resize(mc, w, h);
        // Widgets are cleared first so init does not add the buttons twice; init also rewraps the
        // parent's snapshot and requests history again.
        this.clearWidgets();
        this.init();
    }

    @Override
    public void render(GuiGraphics gfx, int mx, int my, float partial) {
        super.render(gfx, mx, my, partial);

        gfx.pose().pushPose();
        // Lifts the transcript above what super.render drew.
        gfx.pose().translate(0.0f, 0.0f, 500.0f);
        int total = wrapped.size();
        // Re-clamped because the window or the rows may have changed since the last frame.
        scroll = Mth.clamp(scroll, 0, Math.max(0, total - visibleLines));

        gfx.fill(20, historyTop - 6, this.width - 20, historyTop + historyHeight + 6, 0x60000000);
        int start = scroll;
        int end = Math.min(total, start + visibleLines);
        int y = historyTop;
        for (int i = start; i < end; i++) {
            String line = wrapped.get(i);
            int color = 0xFFEFEFEF;
            // Rows starting with "You:" and rows starting with the NPC id and a colon get their
            // own colors.
            if (line.startsWith("You:")) color = 0xFFB2D6FF; else if (line.startsWith(npcId + ":")) color = 0xFFFFE7A8;
            gfx.drawString(this.font, line, 26, y, color, false);
            y += lineHeight;
        }
        if (total > visibleLines) {
            int barX1 = this.width - 14;
            int barX2 = barX1 + 6;
            int trackH = historyHeight;
            // Example: 50 rows, 10 visible, track 200 gives a thumb of 40 and maxScroll 40; at
            // scroll 20 the thumb starts 80 below historyTop. maxScroll is positive inside this
            // branch, so the division is defined.
            float ratio = (float) visibleLines / total;
            int barH = Math.max(20, (int) (trackH * ratio));
            int maxScroll = total - visibleLines;
            int barY = historyTop + (int) ((trackH - barH) * ((float) scroll / maxScroll));
            gfx.fill(barX1, historyTop, barX2, historyTop + trackH, 0x40000000);
            gfx.fill(barX1, barY, barX2, barY + barH, 0xFFAAAAAA);
        }

        gfx.drawString(this.font, total + " lines", 26, historyTop - 12, 0xAAAAAA, false);
        gfx.pose().popPose();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only wheel movement over the history box scrolls it; elsewhere the default handling
        // runs.
        if (mx >= 20 && mx <= this.width - 20 && my >= historyTop && my <= historyTop + historyHeight) {
            // Three rows per notch; a positive sy (wheel up) moves toward the first rows.
            int delta = -(int)Math.signum(sy) * 3;
            scroll += delta;
            if (scroll < 0) scroll = 0;
            if (scroll > Math.max(0, wrapped.size() - visibleLines)) scroll = Math.max(0, wrapped.size() - visibleLines);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        if (blurPushed) { ScreenBlurController.popRestore(); blurPushed = false; }
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    protected void init() {
        int btnW = 70;
        this.addRenderableWidget(
                Button.builder(Component.translatable("gui.mamizou.dialog_history.close"), b -> onClose())
                        .pos(this.width - btnW - 10, 10)
                        .size(btnW, 20)
                        .build()
        );
        this.addRenderableWidget(
                Button.builder(Component.translatable("gui.mamizou.dialog_history.reset"), b -> {
                    // Resets the server copy, the parent's copy and this screen's lines together
                    // so all views agree.
                    PacketDistributor.sendToServer(new ResetConversationPacket(npcId));
                    parent.localResetConversation();
                    rawLines.clear();
                    rebuildWrapped();
                })
                .pos(this.width - btnW - 10 - (btnW + 8), 10)
                .size(btnW, 20)
                .build()
        );
        // Layout must exist before rebuildWrapped, which uses contentWidth and visibleLines.
        computeLayout();
        rawLines = new ArrayList<>(parent.getHistorySnapshot());
        filterLinesInPlace(rawLines);
        rebuildWrapped();

        this.addRenderableWidget(Button.builder(Component.literal("CopyAll"), b -> {
            StringBuilder all = new StringBuilder();
            // Copies the filtered, unwrapped messages, each followed by a newline.
            for (String s : rawLines) all.append(s).append('\n');
            Minecraft.getInstance().keyboardHandler.setClipboard(all.toString());
        }).pos(10, 10).size(80, 20).build());
        // The local snapshot stays on screen until applyServerHistory replaces it.
        PacketDistributor.sendToServer(new RequestConversationHistoryPacket(npcId));
    }

    public void applyServerHistory(List<String> lines) {
        // Null becomes an empty list; the copy keeps filtering from touching the caller's list.
        rawLines = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        filterLinesInPlace(rawLines);
        rebuildWrapped();
    }

    private void filterLinesInPlace(List<String> list) {
        if (list == null || list.isEmpty()) return;
        // Drops lines tagged "[SYS]"; null entries survive here and are skipped when wrapping.
        list.removeIf(s -> s != null && s.startsWith("[SYS]"));
        if (!list.isEmpty()) {
            String first = list.getFirst();
            // Also drops an opening "You:" line that contains the fixed text checked here.
            if (first != null && first.startsWith("You:") && first.contains("要和你聊天")) {
                list.removeFirst();
            }
        }
    }
}
