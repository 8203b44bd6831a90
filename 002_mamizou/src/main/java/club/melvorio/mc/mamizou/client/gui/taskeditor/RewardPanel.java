/*
 * Edits a list of RewardEntry objects as a column of widget rows, one per entry, below an add
 * button and a raw button. Every widget is handed to the owning screen through the adder callback.
 * Rebuilding hides the old rows' widgets and creates new ones. Text responders write into the
 * entries as the user types, and getEntries and the raw button also flush the visible rows' values
 * back. The listener hears about each change and each raw request. Until build has run, layout and
 * visibility calls do nothing; setEntries runs build itself if needed.
 */
package club.melvorio.mc.mamizou.client.gui.taskeditor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Visual list of task/stage rewards (one row per reward).
 */
public class RewardPanel {
    public interface Listener {
        void onChanged();
        void onOpenRaw(List<RewardModels.RewardEntry> entries);
    }

    private final Font font;
    private final Consumer<AbstractWidget> adder;
    private final Listener listener;
    private int x, y, width;
    /**
     * Held by reference: add, remove and row edits change the caller's list directly.
     */
    private List<RewardModels.RewardEntry> entries;
    private final List<Row> rows = new ArrayList<>();
    private Button addBtn;
    private Button rawBtn;
    private boolean built = false;
    private boolean visible = true;

    /** @param adder widget adder. */
    public RewardPanel(Font font, int x, int y, int width,
                       List<RewardModels.RewardEntry> entries,
                       Consumer<AbstractWidget> adder,
                       Listener listener) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.entries = entries;
        this.adder = adder;
        this.listener = listener;
    }

    /**
     * Moves the existing widgets in place instead of rebuilding them, so text being edited is
     * kept.
     */
    public void setBounds(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.width = w;
        layout();
    }

    public void setVisible(boolean v) {
        this.visible = v;
        updateVisibility();
    }

    /** Update backing entries and rebuild rows. */
    public void setEntries(List<RewardModels.RewardEntry> list) {
        this.entries = list;
        rebuildRows();
    }

    /**
     * Flushes the widgets first so the list matches the screen. While the panel is hidden, flush
     * does nothing and the entries hold only what the responders wrote.
     */
    public List<RewardModels.RewardEntry> getEntries() {
        applyRows();
        return entries;
    }

    /** Draws the title label above the panel. */
    public void renderOverlay(GuiGraphics gfx) {
        if (!visible) return;
        gfx.drawString(font, "Stage Rewards (" + entries.size() + ")", x, y - 12, -1, false);
    }

    public void build() {
        if (built) return;
        // Set before anything else because rebuildRows calls build whenever built is false, and
        // build ends by calling rebuildRows. Setting it later would make the two recurse.
        built = true;
        addBtn = Button.builder(Component.translatable("gui.mamizou.task_editor.reward.add_reward"), b -> {
            entries.add(new RewardModels.RewardEntry());
            rebuildRows();
            if (listener != null) listener.onChanged();
        }).pos(x, y).size(70, 20).build();
        adder.accept(addBtn);
        rawBtn = Button.builder(Component.translatable("gui.mamizou.task_editor.reward.raw"), b -> {
            // Pushes the widget values into the entries before the listener receives that same
            // list.
            applyRows();
            if (listener != null) listener.onOpenRaw(entries);
        }).pos(x + width - 56, y).size(50, 20).build();
        adder.accept(rawBtn);
        rebuildRows();
    }

    // ----- Internal rows -----
    private static final String[] TYPES = {"item", "xp", "command"};

    private class Row {
        RewardModels.RewardEntry entry;
        Button typeBtn;
        EditBox itemBox;
        EditBox countBox;
        EditBox cmdBox;
        Button removeBtn;
        /**
         * An entry whose type matches none of TYPES, ignoring case, starts at index 0 and is shown
         * as item. Its stored type changes only when the row is cycled or flushed.
         */
        int typeIndex = 0;

        Row(RewardModels.RewardEntry e) {
            this.entry = e;
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i].equalsIgnoreCase(e.type)) { typeIndex = i; break; }
            }
        }

        void build(int rowY) {
            int colTypeW = 66;
            typeBtn = Button.builder(Component.translatable("gui.mamizou.task_editor.reward." + TYPES[typeIndex]), b -> {
                // Cycles item, xp, command, then back to item. The other fields are not cleared,
                // so switching back restores them.
                typeIndex = (typeIndex + 1) % TYPES.length;
                entry.type = TYPES[typeIndex];
                typeBtn.setMessage(Component.translatable("gui.mamizou.task_editor.reward." + entry.type));
                updateFieldVisibility();
                if (listener != null) listener.onChanged();
            }).pos(x, rowY).size(colTypeW, 20).build();
            adder.accept(typeBtn);

            // Layout: the 66-wide type button, a 4-pixel gap, then the 120-wide item box, then the
            // 48-wide count box at x+194. The command box covers x+70 to x+250, overlapping both,
            // so only one set is shown at a time.
            itemBox = new EditBox(font, x + colTypeW + 4, rowY, 120, 20, Component.translatable("gui.mamizou.task_editor.reward.item"));
            itemBox.setMaxLength(256);
            itemBox.setValue(entry.itemId == null ? "minecraft:stone" : entry.itemId);
            itemBox.setResponder(s -> { entry.itemId = s.trim(); if (listener != null) listener.onChanged(); });
            adder.accept(itemBox);

            countBox = new EditBox(font, x + colTypeW + 4 + 124, rowY, 48, 20, Component.translatable("gui.mamizou.task_editor.reward.count_xp"));
            countBox.setValue(String.valueOf(Math.max(1, entry.count)));
            // Empty, non-numeric or non-positive text stores 1 and rewrites the box to "1". Text
            // like "007" stores 7 and becomes "7".
            countBox.setResponder(s -> {
                entry.count = parseInt(s, 1);
                if (entry.count < 1) entry.count = 1;
                String normalized = String.valueOf(entry.count);
                // setValue re-triggers this responder, so only write when the text actually changes
                if (!normalized.equals(s)) countBox.setValue(normalized);
                if (listener != null) listener.onChanged();
            });
            adder.accept(countBox);

            cmdBox = new EditBox(font, x + colTypeW + 4, rowY, 180, 20, Component.translatable("gui.mamizou.task_editor.reward.command"));
            cmdBox.setMaxLength(2048);
            cmdBox.setValue(entry.cmd == null ? "" : entry.cmd);
            cmdBox.setResponder(s -> { entry.cmd = s; if (listener != null) listener.onChanged(); });
            adder.accept(cmdBox);

            removeBtn = Button.builder(Component.translatable("gui.mamizou.task_editor.reward.remove"), b -> {
                // RewardEntry does not override equals, so this removes this exact object even if
                // another entry has identical fields.
                entries.remove(entry);
                rebuildRows();
                if (listener != null) listener.onChanged();
            }).pos(x + width - 22, rowY).size(20, 20).build();
            adder.accept(removeBtn);

            updateFieldVisibility();
        }

        void relayout(int yPos) {
            // Widgets exist only after build, so a null type button means the row has nothing to
            // place.
            if (typeBtn == null) return;
            int colTypeW = 66;
            typeBtn.setX(x); typeBtn.setY(yPos);
            itemBox.setX(x + colTypeW + 4); itemBox.setY(yPos);
            countBox.setX(x + colTypeW + 4 + 124); countBox.setY(yPos);
            cmdBox.setX(x + colTypeW + 4); cmdBox.setY(yPos);
            removeBtn.setX(x + width - 22); removeBtn.setY(yPos);
            updateFieldVisibility();
        }

        void updateFieldVisibility() {
            if (typeBtn == null) return;
            String t = TYPES[typeIndex];
            boolean it = t.equals("item"), xp = t.equals("xp"), cmd = t.equals("command");
            // The panel-level flag gates every field, so cycling the type on a hidden panel cannot
            // reveal anything.
            itemBox.visible = visible && it;
            countBox.visible = visible && (it || xp);
            cmdBox.visible = visible && cmd;
            removeBtn.visible = visible;
        }

        void setVisible(boolean v) {
            if (typeBtn == null) return;
            // Setting every widget first, then calling updateFieldVisibility when shown, narrows the
            // result back to the fields the current type uses; a hidden row stays wholly hidden.
            typeBtn.visible = v; itemBox.visible = v; countBox.visible = v; cmdBox.visible = v; removeBtn.visible = v;
            if (v) updateFieldVisibility();
        }

        void flush() {
            // A hidden panel skips flushing, so the entries keep the values the responders last
            // wrote.
            if (!visible) return;
            // Only persist fields visible to the current type.
            entry.type = TYPES[typeIndex];
            switch (entry.type) {
                case "item" -> {
                    entry.itemId = itemBox.getValue().trim();
                    entry.count = parseInt(countBox.getValue(), 1);
                    if (entry.count < 1) entry.count = 1;
                }
                case "xp" -> {
                    entry.count = parseInt(countBox.getValue(), 1);
                    if (entry.count < 1) entry.count = 1;
                }
                case "command" -> entry.cmd = cmdBox.getValue();
            }
        }
    }

    private void rebuildRows() {
        if (!built) build();
        // Hide old rows.
        for (Row r : rows) r.setVisible(false);
        rows.clear();
        int baseY = y + 24;
        int idx = 0;
        for (RewardModels.RewardEntry e : entries) {
            Row row = new Row(e);
            // Rows start 24 pixels below the buttons and sit 22 pixels apart; the third row goes
            // at y+68.
            row.build(baseY + idx * 22);
            rows.add(row);
            idx++;
        }
        layout();
    }

    /**
     * Uses the same 24-pixel header and 22-pixel row pitch as rebuildRows, so moved rows line up
     * with freshly built ones.
     */
    private void layout() {
        if (!built) return;
        addBtn.setX(x); addBtn.setY(y);
        rawBtn.setX(x + width - 56); rawBtn.setY(y);
        int baseY = y + 24;
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).relayout(baseY + i * 22);
        }
    }

    private void applyRows() {
        for (Row r : rows) r.flush();
    }

    private void updateVisibility() {
        if (!built) return;
        addBtn.visible = visible;
        rawBtn.visible = visible;
        // Row.setVisible narrows a shown row back to the fields its type uses.
        for (Row r : rows) r.setVisible(visible);
    }

    private int parseInt(String s, int def) {
        // Any exception returns the default, so null, "abc" or an out-of-int-range number gives
        // def. Trimming lets " 5 " parse as 5.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
}
