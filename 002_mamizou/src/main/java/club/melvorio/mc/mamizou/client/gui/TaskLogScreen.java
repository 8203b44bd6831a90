/*
 * Shows a scrollable list of task log entries in two sections, open tasks first and completed ones
 * after, with the completed section folded or unfolded by clicking its header. The constructor
 * sorts a private copy once. init and every fold toggle call recomputeContentHeight, which sums
 * the same per-entry heights that render walks, so the scroll limits and the scrollbar match what
 * is drawn. render lays entries out from listTop minus scroll and records where the completed
 * header landed, and mouseClicked uses that position as its hit band.
 */
package club.melvorio.mc.mamizou.client.gui;

import club.melvorio.mc.mamizou.task.model.TaskLogEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TaskLogScreen extends Screen {
    /**
     * Private sorted copy, so later changes to the caller's list do not show here.
     */
    private final List<TaskLogEntry> entries;
    /**
     * Pixel offset of the content, kept between 0 and contentHeight minus listHeight, or 0 when
     * everything fits.
     */
    private int scroll;
    private boolean showCompleted = false; // 默认折叠已完成
    /**
     * Total pixel height of both headers plus every visible entry, set by recomputeContentHeight
     * and dependent on showCompleted.
     */
    private int contentHeight;
    private int listTop;
    private int listHeight;
    /**
     * Screen Y of the completed header as drawn in the last frame, with scroll already applied; -1
     * before the first render.
     */
    private int completedHeaderY = -1; // 记录 section 标题位置用于点击

    public TaskLogScreen(List<TaskLogEntry> entries) {
        super(Component.translatable("gui.mamizou.task_log.title"));
        this.entries = new ArrayList<>(entries);
        // 分组排序：按 completed 布尔升序（false 在前，未完成在前）然后 id 字典序
        this.entries.sort(Comparator.comparing(TaskLogEntry::completed).thenComparing(TaskLogEntry::taskId));
    }

    @Override
    protected void init() {
        int closeW = 60;
        addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.task_log.close"), b -> onClose())
                .pos(this.width - closeW - 8, 8).size(closeW, 20).build());
        // The list starts below the Close button row (y 8, 20 tall) and ends 12 px above the
        // bottom, so a 240 px tall screen gives listHeight 192.
        this.listTop = 36;
        this.listHeight = this.height - listTop - 12;
        recomputeContentHeight();
    }

    private void recomputeContentHeight() {
        // One line is the font height plus 2 px; render and mouseClicked use the same step, so all
        // three must change together.
        int lineH = this.font.lineHeight + 2;
        int h = 0;
        // 未完成 section 标题
        h += lineH;
        for (TaskLogEntry e : entries) {
            if (e.completed()) continue;
            h += entryHeight(e, lineH);
        }
        // 已完成 section 标题
        h += lineH;
        if (showCompleted) {
            for (TaskLogEntry e : entries) {
                if (!e.completed()) continue;
                h += entryHeight(e, lineH);
            }
        }
        this.contentHeight = h;
        // 内容变短时把滚动位置收回有效范围
        scroll = Math.max(0, Math.min(scroll, contentHeight - listHeight));
    }

    /**
     * Must count exactly the lines renderEntryIfVisible draws: the header, an optional stage
     * description, one line per objective and a blank spacer. An entry with a description and two
     * objectives takes 5 lines.
     */
    private int entryHeight(TaskLogEntry e, int lineH) {
        int lines = 1; // 标题行
        if (e.stageDescription() != null && !e.stageDescription().isBlank()) lines++;
        lines += e.objectivesProgress().size();
        lines++; // spacing
        return lines * lineH;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(gfx, mouseX, mouseY, partialTick);
        super.render(gfx, mouseX, mouseY, partialTick);
        int lineH = this.font.lineHeight + 2;
        // Content starts at listTop and moves up by scroll; headers are drawn wherever they fall,
        // and entries are skipped only when entirely outside the band.
        int y = listTop - scroll;
        int x = 12;
        int right = this.width - 12;
        int clipTop = listTop;
        int clipBottom = listTop + listHeight;

        // Section: 未完成
        gfx.drawString(font, "Active Tasks", x, y, 0xFFFFFF, false);
        y += lineH;
        for (TaskLogEntry e : entries) {
            if (e.completed()) continue;
            y = renderEntryIfVisible(gfx, e, x, right, y, lineH, clipTop, clipBottom);
        }
        // Section: 已完成标题
        completedHeaderY = y;
        String compTitle = showCompleted ? "Completed Tasks (click to collapse)" : "Completed Tasks (" + countCompleted() + ") (click to expand)";
        gfx.drawString(font, compTitle, x, y, 0xFFD0A0, false);
        y += lineH;
        if (showCompleted) {
            for (TaskLogEntry e : entries) {
                if (!e.completed()) continue;
                y = renderEntryIfVisible(gfx, e, x, right, y, lineH, clipTop, clipBottom);
            }
        }
        drawScrollbar(gfx);
    }

    /**
     * Returns the Y below the entry whether or not it was drawn, so off-screen entries still
     * advance the layout; an entry that only partly overlaps the band is drawn in full.
     */
    private int renderEntryIfVisible(GuiGraphics gfx, TaskLogEntry e, int x, int right, int y, int lineH, int clipTop, int clipBottom) {
        int h = entryHeight(e, lineH);
        if (y + h < clipTop) return y + h; // 完全在上方
        if (y > clipBottom) return y + h; // 完全在下方
        int curY = y;
        String head = '[' + e.taskId() + "] " + (e.title()==null? "" : e.title());
        if (!e.completed()) {
            // Stages are shown 1-based; for an open task totalStagesGuess returns stageIndex+1, so
            // stageIndex 2 reads "Stage 3/3", and Math.max keeps the total at least 1.
            head += " (Stage " + (e.stageIndex()+1) + '/' + Math.max(1, totalStagesGuess(e)) + ')';
        } else {
            head += " (Completed)";
        }
        gfx.drawString(font, head, x, curY, e.completed()? 0x70FF70 : 0xFFFFFF, false);
        curY += lineH;
        if (e.stageDescription() != null && !e.stageDescription().isBlank()) {
            gfx.drawString(font, e.stageDescription(), x + 6, curY, 0xAAAAAA, false);
            curY += lineH;
        }
        for (String p : e.objectivesProgress()) {
            gfx.drawString(font, "- " + p, x + 10, curY, 0xCCCCFF, false);
            curY += lineH;
        }
        curY += lineH; // spacing
        return y + h;
    }

    private int totalStagesGuess(TaskLogEntry e) {
        return e.completed() ? e.stageIndex() : e.stageIndex()+1; // 简化：未完成时假设至少当前阶段存在
    }

    private int countCompleted() {
        int c=0; for (TaskLogEntry e : entries) if (e.completed()) c++; return c;
    }

    private void drawScrollbar(GuiGraphics gfx) {
        // With nothing to scroll no bar is drawn, which also keeps maxScroll above zero for the
        // division below.
        if (contentHeight <= listHeight) return;
        int barX1 = this.width - 8;
        int barX2 = this.width - 4;
        int trackH = listHeight;
        int maxScroll = contentHeight - listHeight;
        float ratio = (float)listHeight / contentHeight;
        // Thumb length is proportional to the visible share, at least 20 px: listHeight 200 and
        // contentHeight 400 give 100 px, and scroll 100 of maxScroll 200 puts the thumb 50 px
        // below listTop.
        int barH = Math.max(20, (int)(trackH * ratio));
        int barY = listTop + (int)((trackH - barH) * ((float)scroll / maxScroll));
        gfx.fill(barX1, listTop, barX2, listTop + trackH, 0x40000000);
        gfx.fill(barX1, barY, barX2, barY + barH, 0xFFAAAAAA);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 点击 completed section 标题切换折叠
        if (completedHeaderY >= 0) {
            // completedHeaderY 已经是减去滚动后的屏幕坐标
            double headerScreenY = completedHeaderY;
            // The hit band is one line tall, ignores x and counts only inside the list, so a header
            // scrolled up under the Close button leaves that click to it. completedHeaderY stays
            // -1 until the first render, so earlier clicks fall through.
            if (mouseY >= listTop && mouseY >= headerScreenY && mouseY < headerScreenY + this.font.lineHeight + 2) {
                // Toggling changes contentHeight, so it is recomputed at once to re-clamp scroll
                // before the next wheel event.
                showCompleted = !showCompleted;
                recomputeContentHeight();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (contentHeight > listHeight) {
            int max = contentHeight - listHeight;
            // A positive scrollY moves the content back toward the top by 20 px; the next line
            // clamps the result to 0..max.
            scroll -= (scrollY > 0 ? 20 : -20);
            if (scroll < 0) scroll = 0; if (scroll > max) scroll = max;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Replaces whatever screen is open with a new log built from the given entries.
     */
    public static void open(List<TaskLogEntry> entries) {
        Minecraft.getInstance().setScreen(new TaskLogScreen(entries));
    }
}
