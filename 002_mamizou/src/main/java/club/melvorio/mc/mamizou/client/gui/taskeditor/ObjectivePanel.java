/*
 * Builds and drives the editor widgets for one objective, keeping them in step with an
 * ObjectiveModel. build creates every widget once and passes each to the adder; afterwards only
 * the group matching the model's class is visible. applyToModel copies widget values into the
 * model, and syncFromModel copies the model into the widgets, with suppressResponder stopping
 * these programmatic writes from firing the responders. The type button cycles through dialogue,
 * kill and collect and may replace the model with a new instance, so callers read it back through
 * getModel. Edits are reported to the Listener, and the Raw button passes the model to onOpenRaw.
 */
package club.melvorio.mc.mamizou.client.gui.taskeditor;

import club.melvorio.mc.mamizou.client.gui.taskeditor.ObjectiveModels.Collect;
import club.melvorio.mc.mamizou.client.gui.taskeditor.ObjectiveModels.Dialogue;
import club.melvorio.mc.mamizou.client.gui.taskeditor.ObjectiveModels.Kill;
import club.melvorio.mc.mamizou.client.gui.taskeditor.ObjectiveModels.ObjectiveModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ObjectivePanel {
  /**
   * onChanged fires after edits and type changes made through the widgets; onOpenRaw receives the
   * model after the widget values have been applied to it.
   */
  public interface Listener {
    void onChanged();
    void onOpenRaw(ObjectiveModel objective);
  }

  private final Font font;
  private final Listener listener;
  /**
   * Receives each widget as it is created so the host can register it; widgets are never handed
   * back for removal, only hidden.
   */
  private final Consumer<AbstractWidget> adder;

  private int x, y, width;
  /**
   * The current objective; it may be null until a model is set, and switchType can swap it for a
   * new instance.
   */
  private ObjectiveModel model;

  // Widgets
  private Button typeBtn;
  private int typeIndex = 0; // 0=dialogue,1=kill,2=collect
  /**
   * The order sets the type button's cycle; a Raw model matches no entry, so typeIndex keeps its
   * earlier value for it.
   */
  private static final String[] TYPES = new String[]{"dialogue", "kill", "collect"};

  // Dialogue fields
  private EditBox dlgNpc;
  private EditBox dlgTimes;

  // Kill fields
  private EditBox killTarget;
  private EditBox killCount;

  // Collect list
  private static final class CollectRow {
    EditBox itemBox;
    EditBox countBox;
    Button removeBtn;
  }
  /**
   * Rows in display order; row i is laid out at y + 72 + i * 22.
   */
  private final List<CollectRow> collectRows = new ArrayList<>();
  private Button addCollectBtn;

  private Button rawBtn;

  private final List<AbstractWidget> allWidgets = new ArrayList<>();
  private boolean visible = true;
  /**
   * Guards layout, sync and visibility calls made before the widgets exist.
   */
  private boolean built = false;
  private boolean invalidCollect = false; // show warning when collect has empty items
  private boolean suppressResponder = false; // avoid feedback loops when programmatically setting values

  /**
   * Creates no widgets; build or setModel must run before anything shows.
   */
  public ObjectivePanel(Font font, int x, int y, int width, ObjectiveModel initModel, Consumer<AbstractWidget> adder, Listener listener) {
    this.font = font;
    this.x = x; this.y = y; this.width = width;
    this.model = initModel;
    this.adder = adder;
    this.listener = listener;
  }

  /**
   * Re-lays out at once; before build the layout call returns without effect.
   */
  public void setBounds(int x, int y, int w) { this.x = x; this.y = y; this.width = w; layout(); }
  public void setVisible(boolean v) { this.visible = v; updateVisibility(); }
  public boolean isVisible() { return visible; }

  public void setModel(ObjectiveModel m) {
    this.model = m;
    // ensure widgets are built before syncing values
    if (!built) build();
    // set type button label according to incoming model, then sync fields without triggering change events
    String t = (m == null ? "dialogue" : m.type());
    // A type with no entry, such as a Raw of type "quest", leaves typeIndex unchanged, so the
    // button keeps its previous label.
    for (int i = 0; i < TYPES.length; i++) {
      if (TYPES[i].equalsIgnoreCase(t)) { typeIndex = i; break; }
    }
    syncFromModel();
    typeBtn.setMessage(Component.translatable("gui.mamizou.task_editor.objective." + TYPES[typeIndex]));
    updateVisibility();
  }

  /**
   * Writes pending widget text into the model first, so a count typed as "0" comes back as 1.
   */
  public ObjectiveModel getModel() { applyToModel(); return model; }
  public boolean isCollectInvalid() { applyToModel(); return invalidCollect; }

  public void renderOverlay(GuiGraphics gfx) {
    if (!visible) return;
    // Header line to help distinguish sections; drawn above the first row
    gfx.drawString(font, "Objective (" + TYPES[typeIndex] + ")", x, y - 12, 0xFFFFFFFF, false);
    if (invalidCollect) {
      // This warning shows only while the last apply or sync left invalidCollect set.
      gfx.drawString(font, "Collect 列表不能为空", x + 140, y - 12, 0xFFFF6060, false);
    }
  }

  public void build() {
    if (built) return;
    built = true;
    // Start from the opened model's type, so switchType at the end keeps it.
    for (int i = 0; model != null && i < TYPES.length; i++) {
      if (TYPES[i].equalsIgnoreCase(model.type())) { typeIndex = i; break; }
    }
    int lineY = y;

    typeBtn = Button.builder(Component.translatable("gui.mamizou.task_editor.objective." + TYPES[typeIndex]), b -> {
      cycleType();
      if (listener != null) listener.onChanged();
    }).pos(x, lineY).size(80, 20).build();
    add(typeBtn);

    rawBtn = Button.builder(Component.literal("Raw"), b -> {
      // Applying first means the raw view reflects edits not yet written to the model.
      applyToModel();
      if (listener != null) listener.onOpenRaw(model);
    }).pos(x + width - 56, lineY).size(50, 20).build();
    add(rawBtn);

    // Dialogue UI
    dlgNpc = new EditBox(font, x + 84, lineY, 120, 20, Component.literal("NPC Override"));
    dlgNpc.setResponder(s -> {
      if (suppressResponder) return;
      if (model instanceof Dialogue d) {
        // Trimmed, so " guide " is stored as "guide"; the text is stored only while the model is a
        // Dialogue.
        d.npcOverride = s.trim();
        if (listener != null) listener.onChanged();
      }
    });
    add(dlgNpc);

    dlgTimes = new EditBox(font, x + 208, lineY, 50, 20, Component.literal("Times"));
    dlgTimes.setResponder(s -> {
      if (suppressResponder) return;
      // For example, typing "abc" or "0" stores 1 and rewrites the box to "1", while "12" is kept.
      int parsed = parseInt(s, 1);
      if (parsed < 1) parsed = 1;
      if (model instanceof Dialogue d && d.times != parsed) d.times = parsed;
      String corrected = String.valueOf(parsed);
      // The rewrite goes through safeSet so the correction does not re-enter this responder.
      if (!Objects.equals(corrected, dlgTimes.getValue())) {
        safeSet(dlgTimes, corrected);
      }
      if (listener != null) listener.onChanged();
    });
    add(dlgTimes);

    // Kill UI
    int killY = lineY + 24;
    killTarget = new EditBox(font, x + 84, killY, 140, 20, Component.translatable("gui.mamizou.task_editor.objective.kill_target"));
    killTarget.setResponder(s -> {
      if (suppressResponder) return;
      // Empty or whitespace text stores the zombie id, while the box itself stays empty.
      if (model instanceof Kill k) { k.target = s.trim().isEmpty() ? "minecraft:zombie" : s.trim(); if (listener!=null) listener.onChanged(); }
    });
    add(killTarget);
    killCount = new EditBox(font, x + 228, killY, 50, 20, Component.translatable("gui.mamizou.task_editor.objective.count"));
    killCount.setResponder(s -> {
      if (suppressResponder) return;
      int parsed = parseInt(s, 1); if (parsed < 1) parsed = 1;
      if (model instanceof Kill k && k.count != parsed) k.count = parsed;
      String corrected = String.valueOf(parsed);
      if (!Objects.equals(corrected, killCount.getValue())) {
        safeSet(killCount, corrected);
      }
      if (listener != null) listener.onChanged();
    });
    add(killCount);

    // Collect UI
    addCollectBtn = Button.builder(Component.translatable("gui.mamizou.task_editor.objective.add_item"), b -> {
      // New rows start as stone with count 1 and reach the model only on the next applyToModel.
      addCollectRow("minecraft:stone", 1);
      if (listener != null) listener.onChanged();
    }).pos(x + 84, lineY + 48).size(60, 20).build();
    add(addCollectBtn);

    // Runs after every widget exists. The widgets are filled from the model first, so that
    // switchType reads its values back. A Raw model, of a type the panel has no fields for, is
    // kept as it is until the type button is pressed; a null model becomes a new Dialogue.
    syncFromModel();
    if (model instanceof ObjectiveModels.Raw) updateVisibility(); else switchType(TYPES[typeIndex]);
  }

  private void safeSet(EditBox box, String value) {
    // Equal values skip setValue entirely, so no responder runs.
    if (Objects.equals(box.getValue(), value)) return; // no change
    suppressResponder = true;
    box.setValue(value);
    suppressResponder = false;
  }

  private String typeLabel() {
    String key = "gui.mamizou.task_editor.objective." + TYPES[typeIndex];
    return Component.translatable(key).getString();
  }

  private void cycleType() {
    // Wraps around; for example collect (2) becomes (2 + 1) % 3 = 0, which is dialogue.
    typeIndex = (typeIndex + 1) % TYPES.length;
    switchType(TYPES[typeIndex]);
    typeBtn.setMessage(Component.translatable("gui.mamizou.task_editor.objective." + TYPES[typeIndex]));
  }

  private void layout() {
    if (!built) return;
    // Position base widgets
    typeBtn.setX(x); typeBtn.setY(y);
    rawBtn.setX(x + width - 56); rawBtn.setY(y);
    // dialogue
    dlgNpc.setX(x + 84); dlgNpc.setY(y);
    dlgTimes.setX(x + 208); dlgTimes.setY(y);
    // kill row at y+24
    killTarget.setX(x + 84); killTarget.setY(y + 24);
    killCount.setX(x + 228); killCount.setY(y + 24);
    // collect row at y+48, rows below
    addCollectBtn.setX(x + 84); addCollectBtn.setY(y + 48);
    // For example, the third row (i = 2) lands at y + 116.
    int startY = y + 72;
    for (int i = 0; i < collectRows.size(); i++) {
      CollectRow row = collectRows.get(i);
      int ry = startY + i * 22;
      row.itemBox.setX(x + 84); row.itemBox.setY(ry);
      row.countBox.setX(x + 240); row.countBox.setY(ry);
      row.removeBtn.setX(x + 300); row.removeBtn.setY(ry);
    }
  }

  private void switchType(String type) {
    // Applying first keeps edits to the current model when its class already matches. A different
    // class replaces it with a new default model; for example, switching kill to collect gives one
    // stone row.
    applyToModel();
    switch (type) {
      case "dialogue" -> { if (!(model instanceof Dialogue)) model = new Dialogue(); }
      case "kill" -> { if (!(model instanceof Kill)) model = new Kill(); }
      case "collect" -> { if (!(model instanceof Collect)) model = new Collect(); }
    }
    syncFromModel();
    updateVisibility();
  }

  private void syncFromModel() {
    if (!built || model == null) return;
    // The fields filled below never show an empty collect list, so no warning stands for them,
    // nor one left by the model shown before.
    invalidCollect = false;
    suppressResponder = true;
    try {
      if (model instanceof Dialogue d) {
        safeSet(dlgNpc, d.npcOverride == null ? "" : d.npcOverride);
        // Times below 1 are corrected on the model itself, not only in the box.
        if (d.times < 1) d.times = 1; // normalize
        safeSet(dlgTimes, String.valueOf(d.times));
      } else if (model instanceof Kill k) {
        safeSet(killTarget, k.target == null ? "" : k.target);
        if (k.count < 1) k.count = 1; // normalize
        safeSet(killCount, String.valueOf(k.count));
      } else if (model instanceof Collect c) {
        // An empty collect list still shows one default row, so no warning is needed after a sync.
        rebuildCollectRows(c);
      }
    } finally {
      suppressResponder = false;
    }
    layout();
  }

  /**
   * Reads the widgets, so it needs build() to have run unless the model is Raw. invalidCollect is
   * set here only while the model is a Collect; syncFromModel clears it.
   */
  private void applyToModel() {
    if (model instanceof Dialogue d) {
      d.npcOverride = dlgNpc.getValue().trim();
      int parsed = parseInt(dlgTimes.getValue(), 1);
      if (parsed < 1) parsed = 1;
      d.times = parsed;
    } else if (model instanceof Kill k) {
      k.target = killTarget.getValue().trim().isEmpty() ? "minecraft:zombie" : killTarget.getValue().trim();
      int parsed = parseInt(killCount.getValue(), 1); if (parsed < 1) parsed = 1; k.count = parsed;
    } else if (model instanceof Collect c) {
      // The list is rebuilt from the rows, skipping blank ids; for example, rows
      // ("minecraft:dirt", "0") and ("", "3") give one dirt item with count 1.
      c.items.clear();
      for (CollectRow row : collectRows) {
        String id = row.itemBox.getValue().trim();
        if (id.isBlank()) continue;
        int cnt = parseInt(row.countBox.getValue(), 1); if (cnt < 1) cnt = 1;
        Collect.CollectItem ci = new Collect.CollectItem(); ci.itemId = id; ci.count = cnt;
        c.items.add(ci);
      }
      // The flag is set when every row is blank or no rows remain.
      invalidCollect = c.items.isEmpty();
    }
  }

  private void rebuildCollectRows(Collect c) {
    clearCollectRows();
    if (c.items.isEmpty()) {
      // The placeholder row becomes a real stone item on the next applyToModel.
      addCollectRow("minecraft:stone", 1);
    } else {
      for (Collect.CollectItem it : c.items) addCollectRow(it.itemId, it.count);
    }
  }

  private void clearCollectRows() {
    // Old rows are only hidden; they stay registered with the host and stay in allWidgets.
    for (CollectRow r : collectRows) {
      removeWidget(r.itemBox);
      removeWidget(r.countBox);
      removeWidget(r.removeBtn);
    }
    collectRows.clear();
  }

  private void addCollectRow(String item, int count) {
    CollectRow row = new CollectRow();
    // Created at the first-row position; the layout call at the end moves it to its slot.
    row.itemBox = new EditBox(font, x + 84, y + 72, 150, 20, Component.translatable("gui.mamizou.task_editor.objective.item"));
    row.itemBox.setMaxLength(256);
    // The value is set before the responder is attached, so filling in the initial text notifies
    // nothing.
    row.itemBox.setValue(item);
    row.itemBox.setResponder(s -> {
      if (suppressResponder) return;
      if (listener != null) listener.onChanged();
    });
    row.countBox = new EditBox(font, x + 240, y + 72, 50, 20, Component.translatable("gui.mamizou.task_editor.objective.count"));
    // Clamped for display, so -5 shows as "1".
    row.countBox.setValue(String.valueOf(Math.max(1, count)));
    row.countBox.setResponder(s -> {
      if (suppressResponder) return;
      if (listener != null) listener.onChanged();
    });
    row.removeBtn = Button.builder(Component.translatable("gui.mamizou.task_editor.objective.remove"), b -> {
      // remove this row
      collectRows.remove(row);
      removeWidget(row.itemBox);
      removeWidget(row.countBox);
      removeWidget(row.removeBtn);
      layout();
      if (listener != null) listener.onChanged();
    }).pos(x + 300, y + 72).size(18, 20).build();
    add(row.itemBox);
    add(row.countBox);
    add(row.removeBtn);
    collectRows.add(row);
    layout();
  }

  private void add(AbstractWidget w) { adder.accept(w); allWidgets.add(w); }
  /**
   * Only hides the widget: it stays in allWidgets and with the host.
   */
  private void removeWidget(AbstractWidget w) { if (w == null) return; w.visible = false; }

  private void updateVisibility() {
    if (!built) return;
    // A Raw or null model shows only the type and Raw buttons.
    boolean showDialogue = visible && (model instanceof Dialogue);
    boolean showKill = visible && (model instanceof Kill);
    boolean showCollect = visible && (model instanceof Collect);

    typeBtn.visible = visible;
    rawBtn.visible = visible;
    dlgNpc.visible = showDialogue;
    dlgTimes.visible = showDialogue;
    killTarget.visible = showKill;
    killCount.visible = showKill;
    addCollectBtn.visible = showCollect;
    for (CollectRow r : collectRows) {
      r.itemBox.visible = showCollect;
      r.countBox.visible = showCollect;
      r.removeBtn.visible = showCollect;
    }
  }

  /**
   * Trims first because Integer.parseInt rejects surrounding spaces; null or non-numeric text
   * returns def. For example, " 7 " gives 7 and "x" gives def.
   */
  private int parseInt(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; } }
}
