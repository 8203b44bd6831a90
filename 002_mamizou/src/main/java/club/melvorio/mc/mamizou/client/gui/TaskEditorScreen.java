/*
 * Edits quest task definitions on the client, keeping all tasks in an in-memory map keyed by id
 * that is loaded from TaskStorage and written back as a whole. The left column holds a search box,
 * new/copy/delete actions and a sorted, filtered, scrollable list of task entries. The right side
 * shows one page per ViewMode, built by buildModeUI into the dynamic widget list. Before leaving a
 * page, callers run applyEdits so the page's widget values are written into curTask. State shared
 * across pages is curTask, curStageIndex, the per-stage objective index and the dirty flag. Saving
 * writes every task, and closing saves when dirty.
 */
package club.melvorio.mc.mamizou.client.gui;

import club.melvorio.mc.mamizou.client.gui.taskeditor.ObjectiveModels;
import club.melvorio.mc.mamizou.client.gui.taskeditor.ObjectivePanel;
import club.melvorio.mc.mamizou.client.gui.taskeditor.RawJsonPopupScreen;
import club.melvorio.mc.mamizou.client.gui.taskeditor.RewardModels;
import club.melvorio.mc.mamizou.client.gui.taskeditor.RewardPanel;
import club.melvorio.mc.mamizou.storage.JsonUtils;
import club.melvorio.mc.mamizou.storage.TaskStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Task Editor：
 *  - 每个 Stage 管理多个 Objective（StageDef.objectives）
 *  - 仅 1 条时同步到单个 objective 字段
 *  - Reward 与 Objective 各自在独立页面编辑
 */
public class TaskEditorScreen extends Screen {

    /**
     * Keyed by task id; insertion order decides which task becomes current when none is selected
     * or the current one is deleted. Renames in applyEdits and toggleJsonMode remove the old key
     * and put the new one, so a renamed task moves to the end of this order.
     */
    private Map<String, TaskStorage.TaskDef> taskMap = new LinkedHashMap<>();
    /**
     * The TaskDef object held in taskMap, edited in place, so changes reach the map without a put;
     * null only when no task is selected or the map is empty.
     */
    private TaskStorage.TaskDef curTask;
    /**
     * -1 means no stage; otherwise an index into curTask.stages, range-checked against the list
     * size before most uses.
     */
    private int curStageIndex = -1;
    /**
     * Keyed by the stage's position, not the stage object, so after a move or delete the
     * remembered index stays with the position; a missing key reads as 0.
     */
    private final Map<Integer,Integer> stageObjectiveIndex = new HashMap<>(); // stageIndex -> objective index
    /**
     * Becomes the npc of every stage created by quickAddStage.
     */
    private final String focusNpcId;
    /**
     * Set by edits, panel listeners and focused fields in tick; cleared only by saveAll and
     * revertCurrent. It drives the asterisk in the task list, the status line and the save in
     * onClose.
     */
    private boolean dirty = false;
    /**
     * Rebuilt by validateCurrent; toggleJsonMode appends its parse errors here without
     * revalidating, so they stay shown until the next page rebuild or save.
     */
    private final List<String> validationErrors = new ArrayList<>();

    /**
     * Recomputed by computeLayout on every init; the initial value only matters before that.
     */
    private int leftWidth = 210;
    private int contentX;
    private int contentWidth;

    private EditBox searchBox;
    private final List<Button> taskButtons = new ArrayList<>();
    private Button newTaskBtn;
    private Button copyTaskBtn;
    private Button deleteTaskBtn;
    /**
     * Index of the first visible entry in the filtered, sorted list; clamped in rebuildTaskButtons
     * whenever the list shrinks.
     */
    private int taskScroll;
    /**
     * Top of the task entries, set by buildLeftColumn below the action buttons, so buildLeftColumn
     * must run before rebuildTaskButtons.
     */
    private int taskButtonsBaseY;

    // ---- 视图模式 ----
    private enum ViewMode {
        TASK_LIST_ROOT,      // 任务概览
        TASK_BASICS,
        STAGE_LIST,
        STAGE_EDIT,
        OBJECTIVE_EDIT,
        REWARD_EDIT,
        JSON_EDIT
    }
    /**
     * Kept across init, so a resize or return from a popup rebuilds the same page.
     */
    private ViewMode mode = ViewMode.TASK_LIST_ROOT;

    // 动态控件
    private final List<AbstractWidget> dynamic = new ArrayList<>();

    // ---- Basics widgets ----
    private EditBox taskIdBox;
    /**
     * The page's edit boxes are created anew on each build of their page; applyEdits reads them
     * only while that page's mode is active.
     */
    private EditBox taskDisplayBox;
    private EditBox taskPrereqBox;
    private EditBox taskMultiNpcBox;
    private MultiLineEditBox taskDescBox;

    // ---- Stage widgets ----
    private EditBox stageNpcBox;
    private EditBox stageDisplayBox;
    private EditBox stageMultiBox;
    private MultiLineEditBox stageResponseBox;

    // ---- Objective widgets ----
    private ObjectivePanel objectivePanel;
    private Button objPrevBtn;
    private Button objNextBtn;
    private Button objAddBtn;
    private Button objDelBtn;
    private Button objCopyBtn;
    private Button objRawBtn;

    // ---- Reward ----
    private RewardPanel finalRewardPanel;
    private RewardPanel stageRewardPanel;

    // ---- JSON ----
    private MultiLineEditBox jsonBox;
    /**
     * Its label switches between "Edit JSON" and "Apply JSON" to show what the next click does.
     */
    private Button jsonToggleBtn;
    /**
     * Only gates whether the next toggle parses the text and whether tick marks a focused box
     * dirty; the box itself is not made read-only here. The flag survives page rebuilds and task
     * switches.
     */
    private boolean jsonEditable = false;

    /**
     * focusNpcId is kept for new stages; nothing is loaded until init.
     */
    public TaskEditorScreen(String focusNpcId) {
        super(Component.translatable("gui.mamizou.task_editor.title"));
        this.focusNpcId = focusNpcId;
    }

    @Override
    protected void init() {
        // Removes every widget, the dynamic ones included; the fields still point at the old
        // boxes, so applyEdits below can still read their text before the pages are rebuilt.
        clearWidgets();
        // Loaded on first open only; a re-init (back from a Raw popup, resize) keeps unsaved tasks,
        // also when all were deleted, and first takes in the open page's edits.
        if (curTask == null && !dirty) loadTasks(); else applyEdits();
        selectDefaultTask();
        // Layout must come before the left column and pages, since both place widgets from
        // leftWidth, contentX and contentWidth.
        computeLayout();
        buildLeftColumn();
        buildModeUI();
        validateCurrent();
    }

    /**
     * The left column is a fifth of the screen, clamped to 180..240 pixels. Example: width 1000
     * gives 200, so contentX is 208 and contentWidth is 784; width 800 gives 160, raised to 180.
     */
    private void computeLayout() {
        leftWidth = Math.min(240, Math.max(180, width / 5));
        contentX = leftWidth + 8;
        contentWidth = width - contentX - 8;
    }

    /**
     * Copying into a new LinkedHashMap means insertions and removals here leave the map loadAll
     * returned untouched; the TaskDef objects themselves are shared.
     */
    private void loadTasks() {
        taskMap = new LinkedHashMap<>(TaskStorage.loadAll());
    }

    /**
     * Picks the first task in map insertion order, not the first in the sorted list, and selects
     * its first stage when it has one.
     */
    private void selectDefaultTask() {
        if (curTask == null && !taskMap.isEmpty()) {
            curTask = taskMap.values().iterator().next();
            curStageIndex = curTask.stages.isEmpty() ? -1 : 0;
        }
    }

    /* ================================================================
     * 左侧面板
     * ================================================================ */
    private void buildLeftColumn() {
        // The entries and the scroll buttons are added to the screen again below by
        // rebuildTaskButtons.
        taskButtons.clear();
        // Rows step 22 pixels and the gap after Delete is 28, so with y starting at 8 the entries
        // begin at 102.
        int x = 6; int y = 8;
        searchBox = new EditBox(font, x, y, leftWidth - 12, 18, Component.translatable("gui.mamizou.task_editor.search"));
        // Every keystroke rebuilds the entries; taskScroll is kept and only clamped to the new
        // list.
        searchBox.setResponder(s -> rebuildTaskButtons());
        addRenderableWidget(searchBox);
        y += 22;

        newTaskBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.task_editor.new_task"), b -> {
            // maybeSwitchTask returns true in every case, so a new task is always created.
            if (!maybeSwitchTask()) return;
            createNewTask();
        }).pos(x, y).size(leftWidth - 12, 20).build());
        y += 22;

        copyTaskBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.task_editor.copy_task"), b -> {
            if (curTask != null) copyCurrentTask();
        }).pos(x, y).size(leftWidth - 12, 20).build());
        y += 22;

        deleteTaskBtn = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.task_editor.delete_task"), b -> {
            if (curTask != null) deleteCurrentTask();
        }).pos(x, y).size(leftWidth - 12, 20).build());
        y += 28;
        taskButtonsBaseY = y;
        rebuildTaskButtons();
    }

    /**
     * Removes the previous entries and scroll buttons, then lists all tasks sorted by id and keeps
     * only those whose id contains the search text, ignoring case. Tasks with a null id are
     * dropped while a filter is set.
     */
    private void rebuildTaskButtons() {
        for (Button b : taskButtons) removeWidget(b);
        taskButtons.clear();

        List<TaskStorage.TaskDef> list = new ArrayList<>(taskMap.values());
        list.sort(Comparator.comparing(t -> t.id));
        String filter = searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (!filter.isEmpty()) {
            list.removeIf(t -> t.id == null || !t.id.toLowerCase(Locale.ROOT).contains(filter));
        }
        int entryH = 18;
        // At least three entries show. Example: height 480 with entries starting at 102 gives (480
        // - 102 - 50) / 20 = 16 visible rows.
        int maxVisible = Math.max(3, (height - taskButtonsBaseY - 50) / (entryH + 2));
        int maxScroll = Math.max(0, list.size() - maxVisible);
        // Example: 20 matching tasks with 16 visible give maxScroll 4; a search that leaves 5
        // tasks pulls taskScroll back to 0.
        taskScroll = Math.min(taskScroll, maxScroll);
        int start = taskScroll;
        int end = Math.min(list.size(), start + maxVisible);

        int y = taskButtonsBaseY;
        int x = 6;
        for (int i = start; i < end; i++) {
            TaskStorage.TaskDef t = list.get(i);
            // The asterisk marks unsaved changes in the editor, shown on the current task only.
            String label = (dirty && t == curTask ? "*" : "") + t.id;
            Button b = Button.builder(Component.literal(label), btn -> {
                // The current task's entry is disabled, so this branch only runs for another task.
                if (curTask != t) {
                    if (!maybeSwitchTask()) return;
                    // The open page's values go into the task being left; dirty stays, since a save
                    // writes every task in the map.
                    applyEdits();
                    curTask = t;
                    // Switching tasks resets the stage selection and the per-stage objective
                    // indices, and returns to the overview.
                    curStageIndex = t.stages.isEmpty() ? -1 : 0;
                    stageObjectiveIndex.clear();
                    mode = ViewMode.TASK_LIST_ROOT;
                    // Rebuilt so the entry of the task left can be clicked again.
                    rebuildTaskButtons();
                    buildModeUI();
                }
            }).pos(x, y).size(leftWidth - 12, entryH).build();
            // Disabling the current entry keeps a click from reloading the task already shown.
            if (t == curTask) b.active = false;
            addRenderableWidget(b); taskButtons.add(b);
            y += entryH + 2;
        }
        // The scroll buttons are added to taskButtons so the next rebuild removes them with the
        // entries; maxScroll is fixed when they are built, and each click rebuilds the list.
        if (list.size() > maxVisible) {
            Button up = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.task_editor.up"), b -> { taskScroll = Math.max(0, taskScroll - 1); rebuildTaskButtons(); })
                    .pos(x, y + 2).size((leftWidth - 18) / 2, 18).build());
            Button down = addRenderableWidget(Button.builder(Component.translatable("gui.mamizou.task_editor.down"), b -> { taskScroll = Math.min(maxScroll, taskScroll + 1); rebuildTaskButtons(); })
                    .pos(x + (leftWidth - 18) / 2 + 6, y + 2).size((leftWidth - 18) / 2, 18).build());
            taskButtons.add(up); taskButtons.add(down);
        }
    }

    /* ================================================================
     * 模式 UI
     * ================================================================ */
    private void buildModeUI() {
        // Removes the old page before building the new one. Builders create fresh boxes from
        // curTask, so callers apply the old page's edits first or those edits are lost.
        clearDynamic();
        switch (mode) {
            case TASK_LIST_ROOT -> buildRootOverview();
            case TASK_BASICS -> buildTaskBasicsUI();
            case STAGE_LIST -> buildStageListUI();
            case STAGE_EDIT -> buildStageEditUI();
            case OBJECTIVE_EDIT -> buildObjectiveEditUI();
            case REWARD_EDIT -> buildRewardEditUI();
            case JSON_EDIT -> buildJsonUI();
        }
        // Validation runs after each rebuild so the status line matches the data the page shows.
        validateCurrent();
    }

    private void clearDynamic() {
        for (AbstractWidget w : dynamic) removeWidget(w);
        dynamic.clear();
    }

    /* ---------------- 概览 ---------------- */
    private void buildRootOverview() {
        // With no task only a notice is shown, and no buttons are added.
        if (curTask == null) { addDyn(label(Component.translatable("gui.mamizou.task_editor.no_task_selected"), contentX, 16)); return; }
        int y = 16;
        addDyn(label(Component.translatable("gui.mamizou.task_editor.task", curTask.id), contentX,y)); y+=14;
        addDyn(label(Component.translatable("gui.mamizou.task_editor.display", curTask.display==null?"":curTask.display), contentX,y)); y+=14;
        addDyn(label(Component.translatable("gui.mamizou.task_editor.stages", curTask.stages.size()), contentX,y)); y+=14;
        int dialogue=0, kill=0, collectItems=0;
        for (var st: curTask.stages) {
            // ensureObjectivesList adds a default objective to a stage that has none, so building
            // this overview can change the task data.
            List<Map<String,Object>> objs = ensureObjectivesList(st);
            for (var m: objs) {
                String t = Objects.toString(m.get("type"), "");
                switch (t) {
                    case "dialogue" -> dialogue++;
                    // Each kill objective adds its count, at least 1, when count is a Number; one
                    // without a numeric count adds nothing. Example: counts 3 and 0 add 3 + 1 = 4.
                    case "kill" -> { Object c = m.get("count"); if (c instanceof Number n) kill += Math.max(1, n.intValue()); }
                    case "collect" -> { Object items = m.get("items"); if (items instanceof List<?> li) collectItems += li.size(); }
                }
            }
        }
        addDyn(label(Component.translatable("gui.mamizou.task_editor.dialogue_obj", dialogue), contentX,y)); y+=14;
        addDyn(label(Component.translatable("gui.mamizou.task_editor.kill_total", kill), contentX,y)); y+=14;
        addDyn(label(Component.translatable("gui.mamizou.task_editor.collect_entries", collectItems), contentX,y)); y+=20;

        int btnW = 140;
        addDyn(createButton("Edit Basics", contentX, y, btnW, 20, () -> { applyEdits(); mode = ViewMode.TASK_BASICS; buildModeUI(); })); y+=22;
        addDyn(createButton("Stages", contentX, y, btnW, 20, () -> { applyEdits(); mode = ViewMode.STAGE_LIST; buildModeUI(); })); y+=22;
        addDyn(createButton("Objectives", contentX, y, btnW, 20, () -> {
            // 选中 stage（若无），进入对象编辑
            if ((curStageIndex < 0 || curStageIndex >= curTask.stages.size()) && !curTask.stages.isEmpty()) curStageIndex = 0;
            if (curStageIndex >= 0) { applyEdits(); mode = ViewMode.OBJECTIVE_EDIT; buildModeUI(); }
        })).setTooltip(Tooltip.create(Component.translatable("gui.mamizou.task_editor.edit_objectives_tooltip"))); y+=22;
        addDyn(createButton("Rewards", contentX, y, btnW, 20, () -> { applyEdits(); mode = ViewMode.REWARD_EDIT; buildModeUI(); })); y+=22;
        addDyn(createButton("JSON", contentX, y, btnW, 20, () -> { applyEdits(); mode = ViewMode.JSON_EDIT; buildModeUI(); })); y+=22;

        y += 8;
        addDyn(label(Component.translatable("gui.mamizou.task_editor.stage_preview"), contentX, y)); y+=12;
        // Stage rows stop at maxPreview, so stages that do not fit above the bottom buttons are
        // not listed.
        int maxPreview = (height - y - 40)/14;
        for (int i=0;i<curTask.stages.size() && i<maxPreview;i++) {
            var st = curTask.stages.get(i);
            String name = (i==curStageIndex? ">" : " ") + (i+1) + ". " + (st.display==null?"":st.display);
            int finalI = i;
            Button b = createButton(name, contentX, y, Math.min(220, contentWidth - 8), 18, () -> {
                // Selecting a stage here also marks the editor dirty.
                curStageIndex = finalI; dirty=true; buildModeUI();
            });
            if (i==curStageIndex) b.active=false;
            addDyn(b); y+=20;
        }
        int bottomY = height - 50;
        // Save and Revert sit at a fixed 50 pixels above the bottom edge, above the validation
        // lines.
        addDyn(createButton("Save (Ctrl+S)", contentX, bottomY, 150, 20, this::saveAll));
        addDyn(createButton("Revert", contentX+160, bottomY, 90, 20, this::revertCurrent));
    }

    /* ---------------- 基本信息 ---------------- */
    private void buildTaskBasicsUI() {
        // Back applies the fields first, so leaving by Back keeps edits like Apply does.
        addDyn(backButton(() -> { applyEdits(); mode = ViewMode.TASK_LIST_ROOT; buildModeUI(); }));
        if (curTask == null) { addDyn(label(Component.literal("No task selected."), contentX, 40)); return; }
        int y=40; int lineH=18; int gap=6; int half = contentWidth/2 - 6;
        taskIdBox = new EditBox(font, contentX, y, half, lineH, Component.literal("Task ID"));
        taskDisplayBox = new EditBox(font, contentX + half + 8, y, half, lineH, Component.literal("Display"));
        addDyn(taskIdBox); addDyn(taskDisplayBox); y+=lineH+gap;
        taskPrereqBox = new EditBox(font, contentX, y, contentWidth, lineH, Component.literal("Prerequisites (csv)"));
        taskPrereqBox.setMaxLength(2048);
        addDyn(taskPrereqBox); y+=lineH+gap;
        taskMultiNpcBox = new EditBox(font, contentX, y, 120, lineH, Component.literal("MultiNPC?"));
        addDyn(taskMultiNpcBox); y+=lineH+gap;
        taskDescBox = new MultiLineEditBox(font, contentX, y, contentWidth, 60, Component.literal("Description (placeholder)"), Component.empty());
        addDyn(taskDescBox); y+=72;
        taskIdBox.setValue(curTask.id==null?"":curTask.id);
        taskDisplayBox.setValue(curTask.display==null?"":curTask.display);
        // Prerequisites show as one comma-separated line; applyEdits splits it again, trimming
        // parts and dropping empty ones. Example: "a, ,b" becomes [a, b].
        taskPrereqBox.setValue(String.join(",", curTask.prerequisites));
        // Shown as "true" or "false"; on apply Boolean.parseBoolean turns any other text into
        // false.
        taskMultiNpcBox.setValue(Boolean.toString(curTask.isMultiNPC));
        addDyn(createButton("Apply", contentX, y, 80, 20, () -> { applyEdits(); mode= ViewMode.TASK_LIST_ROOT; buildModeUI(); }));
    }

    /* ---------------- Stage 列表 ---------------- */
    private void buildStageListUI() {
        // Lists every stage as a card; clicking a card selects it and opens its edit page.
        addDyn(backButton(() -> { applyEdits(); mode = ViewMode.TASK_LIST_ROOT; buildModeUI(); }));
        if (curTask == null) { addDyn(label(Component.literal("No task selected"), contentX, 40)); return; }
        int y=40;
        addDyn(createButton("+ Add Stage", contentX, y, 120, 20, this::quickAddStage)); y+=26;
        int cardW = Math.min(420, contentWidth-8);
        for (int i=0;i<curTask.stages.size();i++) {
            var st = curTask.stages.get(i);
            String header = (i==curStageIndex? ">" : "") + "Stage " + (i+1) + " : " + (st.display==null?"":st.display);
            int finalI = i;
            Button open = createButton(header, contentX, y, cardW, 22, () -> { curStageIndex = finalI; mode = ViewMode.STAGE_EDIT; buildModeUI(); });
            if (i==curStageIndex) open.active=false;
            addDyn(open); y+=24;
            // Listing a stage's objective types goes through ensureObjectivesList, so a stage with
            // none gains a default dialogue objective here.
            List<Map<String,Object>> objs = ensureObjectivesList(st);
            StringBuilder types = new StringBuilder();
            for (int k=0;k<objs.size();k++) {
                if (k>0) types.append(", ");
                types.append(Objects.toString(objs.get(k).get("type"), "?"));
            }
            addDyn(label(Component.literal("  Objectives: [" + types + "]"), contentX + 8, y)); y+=12;
            // A null or empty reward map shows as "None".
            addDyn(label(Component.literal("  Reward: " + ((st.reward==null||st.reward.isEmpty())?"None":"Yes")), contentX + 8, y)); y+=14;
        }
        // Move and delete act on the selected stage, so they appear only when one is selected.
        if (curStageIndex >=0) {
            int bottom = height - 52;
            addDyn(createButton("Stage ↑", contentX, bottom, 80, 20, () -> moveStage(-1)));
            addDyn(createButton("Stage ↓", contentX + 86, bottom, 80, 20, () -> moveStage(1)));
            addDyn(createButton("Delete", contentX + 172, bottom, 80, 20, this::deleteStage));
        }
    }

    /* ---------------- Stage 编辑 ---------------- */
    private void buildStageEditUI() {
        // Back applies the fields and returns to the stage list.
        addDyn(backButton(() -> { applyEdits(); mode = ViewMode.STAGE_LIST; buildModeUI(); }));
        if (curTask == null || curStageIndex<0 || curStageIndex>=curTask.stages.size()) { addDyn(label(Component.literal("No stage selected"), contentX, 40)); return; }
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        int y=40; int lineH=18; int gap=6; int half = contentWidth/2 - 6;
        stageNpcBox = new EditBox(font, contentX, y, half, lineH, Component.literal("NPC"));
        stageNpcBox.setMaxLength(256); // NPC ids are entity UUIDs (36 chars), past the default 32
        stageDisplayBox = new EditBox(font, contentX + half + 8, y, half, lineH, Component.literal("Display"));
        addDyn(stageNpcBox); addDyn(stageDisplayBox); y+=lineH+gap;
        stageResponseBox = new MultiLineEditBox(font, contentX, y, contentWidth, 60, Component.literal("Response"), Component.empty());
        addDyn(stageResponseBox); y+=60+gap;
        stageMultiBox = new EditBox(font, contentX, y, 160, lineH, Component.literal("requires_multiple_interactions"));
        addDyn(stageMultiBox); y+=lineH+10;
        addDyn(createButton("Objectives", contentX, y, 110, 20, () -> { applyEdits(); mode = ViewMode.OBJECTIVE_EDIT; buildModeUI(); }));
        addDyn(createButton("Stage Rewards", contentX + 120, y, 120, 20, () -> { applyEdits(); mode = ViewMode.REWARD_EDIT; buildModeUI(); })); y+=26;

        stageNpcBox.setValue(st.npc==null?"":st.npc);
        stageDisplayBox.setValue(st.display==null?"":st.display);
        stageResponseBox.setValue(st.response==null?"":st.response);
        // Parsed back the same way as isMultiNPC: only "true", ignoring case, gives true.
        stageMultiBox.setValue(Boolean.toString(st.requires_multiple_interactions));

        int bottom = height - 50;
        addDyn(createButton("Apply", contentX, bottom, 70, 20, () -> { applyEdits(); mode= ViewMode.STAGE_LIST; buildModeUI(); }));
        // Delete and the arrows act on curStageIndex, the stage shown on this page.
        addDyn(createButton("Delete", contentX + 80, bottom, 70, 20, this::deleteStage));
        addDyn(createButton("↑", contentX + 160, bottom, 30, 20, () -> moveStage(-1)));
        addDyn(createButton("↓", contentX + 194, bottom, 30, 20, () -> moveStage(1)));
    }

    /* ---------------- Objective 编辑（独立页面） ---------------- */
    private void buildObjectiveEditUI() {
        // Back applies the panel into the stage list before returning to the stage page.
        addDyn(backButton(() -> { applyEdits(); mode = ViewMode.STAGE_EDIT; buildModeUI(); }));
        if (curTask==null || curStageIndex<0 || curStageIndex>=curTask.stages.size()) { addDyn(label(Component.literal("No stage selected"), contentX, 40)); return; }
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        List<Map<String,Object>> objs = ensureObjectivesList(st);
        int idx = getCurrentObjectiveIndex();
        // A remembered index can outrun the list after stages are moved or deleted, since indices
        // are stored by position; it then falls back to the first objective.
        if (idx >= objs.size()) { idx = 0; setCurrentObjectiveIndex(idx); }
        int y=38;
        objPrevBtn = createButton("<", contentX, y, 22, 18, () -> switchObjective(-1));
        objNextBtn = createButton(">", contentX + 26, y, 22, 18, () -> switchObjective(1));
        objAddBtn = createButton("+", contentX + 52, y, 22, 18, this::addObjective);
        objDelBtn = createButton("-", contentX + 76, y, 22, 18, this::deleteObjective);
        objCopyBtn = createButton("Copy", contentX + 100, y, 50, 18, this::copyObjective);
        objRawBtn = createButton("Raw", contentX + 154, y, 40, 18, this::openObjectiveRaw);
        addDyn(objPrevBtn); addDyn(objNextBtn); addDyn(objAddBtn); addDyn(objDelBtn); addDyn(objCopyBtn); addDyn(objRawBtn);
        y+=24;
        // The panel edits a parsed model of the selected map, not the map itself;
        // flushObjectivePanel writes the model back. Its widgets go into dynamic through the
        // callback, so the next clearDynamic removes them.
        objectivePanel = new ObjectivePanel(font, contentX, y, contentWidth, ObjectiveModels.parse(objs.get(idx)),
                w -> { addRenderableWidget(w); dynamic.add(w);},
                new ObjectivePanel.Listener() {
                    @Override public void onChanged() { markDirty(); }
                    @Override public void onOpenRaw(ObjectiveModels.ObjectiveModel model) {
                        // Returning from the popup runs init, whose applyEdits flushes this
                        // panel's model into the stage because mode is still OBJECTIVE_EDIT.
                        minecraft.setScreen(new RawJsonPopupScreen(TaskEditorScreen.this, "Objective JSON", () -> model.toMap()));
                    }
                });
        objectivePanel.build();
        objectivePanel.setVisible(true);
        // Placed at x + 210, right of the last nav button, which ends at x + 194.
        addDyn(label(Component.literal("Objective " + (idx+1) + "/" + objs.size()), contentX + 210, 40));

        // Flushing before applyEdits puts the panel's values into the list before the mode
        // changes.
        addDyn(createButton("Apply", contentX, height - 50, 70, 20, () -> { flushObjectivePanel(); applyEdits(); mode= ViewMode.STAGE_EDIT; buildModeUI(); }));
        updateObjectiveNavButtons(objs);
    }

    /**
     * With a single objective, previous, next and delete are disabled, so the stage keeps at least
     * one objective.
     */
    private void updateObjectiveNavButtons(List<Map<String,Object>> objs) {
        int size = objs.size();
        objPrevBtn.active = size>1; objNextBtn.active = size>1;
        objDelBtn.active = size>1;
    }

    /* ---------------- 奖励编辑（分区） ---------------- */
    private void buildRewardEditUI() {
        // Back goes to the stage page when the selected stage is valid, otherwise to the overview.
        addDyn(backButton(() -> { applyEdits(); mode = (curStageIndex>=0 && curStageIndex < (curTask==null?0:curTask.stages.size())) ? ViewMode.STAGE_EDIT : ViewMode.TASK_LIST_ROOT; buildModeUI(); }));
        if (curTask==null) { addDyn(label(Component.literal("No task selected"), contentX, 40)); return; }
        int baseY=40;
        // The task's final rewards sit at the top; the stage panel below starts 210 pixels lower.
        finalRewardPanel = new RewardPanel(font, contentX, baseY, contentWidth,
                RewardModels.parseRewardMap(curTask.rewards),
                w -> { addRenderableWidget(w); dynamic.add(w);},
                new RewardPanel.Listener() { public void onChanged(){ markDirty(); } public void onOpenRaw(List<RewardModels.RewardEntry> l){ minecraft.setScreen(new RawJsonPopupScreen(TaskEditorScreen.this, "Final Rewards JSON", () -> RewardModels.toRewardMap(l))); } });
        finalRewardPanel.build();
        finalRewardPanel.setVisible(true);

        // With no valid stage the stage panel starts empty, and applyEdits then writes only the
        // final rewards.
        stageRewardPanel = new RewardPanel(font, contentX, baseY+210, contentWidth,
                (curStageIndex>=0 && curStageIndex < curTask.stages.size()) ? RewardModels.parseRewardMap(curTask.stages.get(curStageIndex).reward) : new ArrayList<>(),
                w -> { addRenderableWidget(w); dynamic.add(w);},
                new RewardPanel.Listener() { public void onChanged(){ markDirty(); } public void onOpenRaw(List<RewardModels.RewardEntry> l){ minecraft.setScreen(new RawJsonPopupScreen(TaskEditorScreen.this, "Stage Rewards JSON", () -> RewardModels.toRewardMap(l))); } });
        stageRewardPanel.build();
        stageRewardPanel.setVisible(true);

        // Apply always goes to the stage page, which shows "No stage selected" when there is none.
        addDyn(createButton("Apply", contentX, height - 50, 70, 20, () -> { applyEdits(); mode= ViewMode.STAGE_EDIT; buildModeUI(); }));
    }

    /* ---------------- JSON Raw 模式 ---------------- */
    private void buildJsonUI() {
        // Back applies nothing here, since applyEdits has no JSON_EDIT case; only the toggle's
        // parse changes the task.
        addDyn(backButton(() -> { applyEdits(); mode = ViewMode.TASK_LIST_ROOT; buildModeUI(); }));
        if (curTask==null) { addDyn(label(Component.literal("No task selected"), contentX, 40)); return; }
        jsonBox = new MultiLineEditBox(font, contentX, 40, contentWidth, height - 120, Component.literal("Task JSON"), Component.empty());
        // The box shows curTask serialized with the shared Gson, so unsaved edits from other pages
        // are included.
        jsonBox.setValue(JsonUtils.GSON.toJson(curTask));
        addDyn(jsonBox);
        // The label follows jsonEditable, so returning to this page keeps the last toggle state.
        jsonToggleBtn = createButton(jsonEditable?"Apply JSON":"Edit JSON", contentX, height - 70, 100, 20, this::toggleJsonMode);
        addDyn(jsonToggleBtn);
        addDyn(createButton("Save", contentX + 110, height - 70, 70, 20, this::saveAll));
    }

    /**
     * The first click only enables editing; the second parses the box and, on success, puts the
     * parsed object in place of curTask.
     */
    private void toggleJsonMode() {
        if (curTask == null) return;
        if (!jsonEditable) {
            jsonEditable = true;
            jsonToggleBtn.setMessage(Component.literal("Apply JSON"));
        } else {
            try {
                TaskStorage.TaskDef parsed = JsonUtils.GSON.fromJson(jsonBox.getValue(), TaskStorage.TaskDef.class);
                // A null result or a blank id leaves the current task unchanged, and the box is
                // rewritten from curTask. Text that does not parse, or that takes another task's id,
                // stays in the box for editing, with the reason shown under it.
                if (parsed != null && parsed.id != null && !parsed.id.isBlank()) {
                    // Returns before resetting the flag, so the text stays editable and a later
                    // click retries the parse.
                    if (!parsed.id.equals(curTask.id) && taskMap.containsKey(parsed.id)) { validationErrors.add("Duplicate task id: " + parsed.id); return; }
                    // Removing and re-putting moves the task to the end of the map order, even
                    // when the id is unchanged.
                    taskMap.remove(curTask.id);
                    taskMap.put(parsed.id, parsed);
                    curTask = parsed;
                    // Keeps the stage selection where possible. Example: index 3 with a parsed
                    // task of 2 stages becomes 1; no stages gives -1.
                    curStageIndex = curTask.stages.isEmpty()? -1 : Math.min(curStageIndex, curTask.stages.size()-1);
                    dirty = true;
                }
            } catch (Exception ex) { validationErrors.add("Invalid JSON: " + ex.getMessage()); return; }
            jsonEditable = false;
            jsonToggleBtn.setMessage(Component.literal("Edit JSON"));
            jsonBox.setValue(JsonUtils.GSON.toJson(curTask));
        }
    }

    /* ================================================================
     * Objectives helpers
     * ================================================================ */
    private List<Map<String,Object>> ensureObjectivesList(TaskStorage.StageDef st) {
        if (st.objectives == null) st.objectives = new ArrayList<>();
        if (st.objectives.isEmpty()) {
            if (st.objective != null && !st.objective.isEmpty()) {
                st.objectives.add(new LinkedHashMap<>(st.objective));
            } else {
                Map<String,Object> m = new LinkedHashMap<>();
                m.put("type","dialogue"); m.put("times",1);
                st.objectives.add(m);
            }
        }
        return st.objectives;
    }

    /**
     * Entries absent from the map read as the first objective.
     */
    private int getCurrentObjectiveIndex() {
        return stageObjectiveIndex.getOrDefault(curStageIndex, 0);
    }
    private void setCurrentObjectiveIndex(int idx) {
        stageObjectiveIndex.put(curStageIndex, idx);
    }

    /**
     * Flushes the panel first, so edits land on the objective being left. floorMod wraps both
     * ways. Example: 3 objectives at index 0 with delta -1 gives index 2.
     */
    private void switchObjective(int delta) {
        if (curTask==null || curStageIndex<0 || curStageIndex>=curTask.stages.size()) return;
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        List<Map<String,Object>> objs = ensureObjectivesList(st);
        // flush panel values
        flushObjectivePanel();
        int cur = getCurrentObjectiveIndex();
        cur = Math.floorMod(cur + delta, objs.size());
        setCurrentObjectiveIndex(cur);
        mode = ViewMode.OBJECTIVE_EDIT;
        buildModeUI(); // 重建面板
        markDirty();
    }

    /**
     * Flushes first so the panel's edits are kept, then appends a default dialogue objective and
     * selects it.
     */
    private void addObjective() {
        if (curTask==null || curStageIndex<0) return;
        flushObjectivePanel();
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        List<Map<String,Object>> objs = ensureObjectivesList(st);
        Map<String,Object> m = new LinkedHashMap<>();
        m.put("type","dialogue"); m.put("times",1);
        objs.add(m);
        setCurrentObjectiveIndex(objs.size()-1);
        markDirty();
        buildModeUI();
    }
    /**
     * The delete is refused when only one objective is left. The selection is clamped. Example: 3
     * objectives with index 2 deleted leave size 2 and index min(2, 1) = 1.
     */
    private void deleteObjective() {
        if (curTask==null || curStageIndex<0) return;
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        List<Map<String,Object>> objs = ensureObjectivesList(st);
        if (objs.size() <=1) return;
        int idx = getCurrentObjectiveIndex();
        objs.remove(idx);
        idx = Math.min(idx, objs.size()-1);
        setCurrentObjectiveIndex(idx);
        markDirty(); buildModeUI();
    }
    /**
     * A Gson round trip gives a deep copy, so later edits to the copy leave the source unchanged;
     * the copy goes right after the source and becomes selected.
     */
    private void copyObjective() {
        if (curTask==null || curStageIndex<0) return;
        flushObjectivePanel();
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        List<Map<String,Object>> objs = ensureObjectivesList(st);
        int idx = getCurrentObjectiveIndex();
        if (idx <0 || idx >= objs.size()) return;
        Map<String,Object> copy = JsonUtils.GSON.fromJson(JsonUtils.GSON.toJson(objs.get(idx)), Map.class);
        objs.add(idx+1, copy);
        setCurrentObjectiveIndex(idx+1);
        markDirty(); buildModeUI();
    }
    /**
     * The popup's supplier returns the map as stored in the list; no flush runs first.
     */
    private void openObjectiveRaw() {
        if (curTask==null || curStageIndex<0) return;
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        List<Map<String,Object>> objs = ensureObjectivesList(st);
        int idx = getCurrentObjectiveIndex();
        if (idx<0 || idx>=objs.size()) return;
        Map<String,Object> obj = objs.get(idx);
        minecraft.setScreen(new RawJsonPopupScreen(this, "Objective JSON", () -> obj));
    }

    /**
     * Does nothing unless the objective page is active with a valid stage, panel and index, so
     * callers can run it from any page.
     */
    private void flushObjectivePanel() {
        if (mode != ViewMode.OBJECTIVE_EDIT) return;
        if (curTask==null || curStageIndex<0 || curStageIndex>=curTask.stages.size()) return;
        if (objectivePanel == null) return;
        TaskStorage.StageDef st = curTask.stages.get(curStageIndex);
        List<Map<String,Object>> objs = ensureObjectivesList(st);
        int idx = getCurrentObjectiveIndex();
        if (idx<0 || idx>=objs.size()) return;
        var model = objectivePanel.getModel();
        objs.set(idx, model.toMap());
        // 单条时同步 objective，否则清空
        if (objs.size()==1) st.objective = new LinkedHashMap<>(objs.get(0));
        else st.objective = new LinkedHashMap<>();
    }

    /* ================================================================
     * Task/Stage 管理
     * ================================================================ */
    private void createNewTask() {
        String base = "new_task"; String id = base; int i=1;
        while (taskMap.containsKey(id)) id = base + "_" + (i++);
        TaskStorage.TaskDef def = new TaskStorage.TaskDef();
        def.id = id; def.display = "New Task";
        taskMap.put(def.id, def);
        curTask = def; curStageIndex = -1; dirty = true;
        rebuildTaskButtons(); buildModeUI();
    }
    /**
     * The copy is deep through a Gson round trip and gets the first free id from the old id plus
     * "_copy". Example: "quest" becomes "quest_copy", or "quest_copy_1" when that is taken.
     */
    private void copyCurrentTask() {
        if (curTask == null) return;
        TaskStorage.TaskDef copy = JsonUtils.GSON.fromJson(JsonUtils.GSON.toJson(curTask), TaskStorage.TaskDef.class);
        String base = copy.id + "_copy"; String id = base; int i=1;
        while (taskMap.containsKey(id)) id = base + "_" + (i++);
        copy.id = id; taskMap.put(copy.id, copy);
        curTask = copy; curStageIndex = copy.stages.isEmpty()? -1: 0; dirty = true;
        rebuildTaskButtons(); buildModeUI();
    }
    /**
     * After removal the first task in map order becomes current, or none when the map is empty;
     * the change only reaches storage on save.
     */
    private void deleteCurrentTask() {
        if (curTask == null) return;
        taskMap.remove(curTask.id);
        if (taskMap.isEmpty()) { curTask = null; curStageIndex=-1; }
        else { curTask = taskMap.values().iterator().next(); curStageIndex = curTask.stages.isEmpty()? -1 : 0; }
        dirty = true; rebuildTaskButtons(); buildModeUI();
    }
    /**
     * New stages belong to focusNpcId, are named from their position and get both the single
     * objective field and a one-entry objectives list holding a copy of it.
     */
    private void quickAddStage() {
        if (curTask==null) return;
        var st = new TaskStorage.StageDef();
        st.npc = focusNpcId;
        st.display = "Stage " + (curTask.stages.size()+1);
        st.response = "";
        // 默认单个对象
        st.objective = new LinkedHashMap<>();
        st.objective.put("type","dialogue");
        st.objective.put("times",1);
        st.objectives = new ArrayList<>();
        st.objectives.add(new LinkedHashMap<>(st.objective));
        curTask.stages.add(st);
        curStageIndex = curTask.stages.size()-1;
        // The new stage starts at its first objective, replacing any index remembered for that
        // position.
        stageObjectiveIndex.put(curStageIndex, 0);
        dirty = true;
        buildModeUI();
    }
    /**
     * The selection is clamped. Example: deleting stage 2 of 3 keeps index 2, now the former third
     * stage; deleting the last of 3 gives index 1.
     */
    private void deleteStage() {
        if (curTask==null || curStageIndex<0 || curStageIndex>=curTask.stages.size()) return;
        curTask.stages.remove(curStageIndex);
        if (curTask.stages.isEmpty()) curStageIndex = -1;
        else curStageIndex = Math.min(curStageIndex, curTask.stages.size()-1);
        dirty = true; buildModeUI();
    }
    /**
     * Moves past either end are ignored; the selection follows the moved stage.
     */
    private void moveStage(int delta) {
        if (curTask==null || curStageIndex<0) return;
        int newIdx = curStageIndex + delta;
        if (newIdx<0 || newIdx>=curTask.stages.size()) return;
        Collections.swap(curTask.stages, curStageIndex, newIdx);
        curStageIndex = newIdx; dirty = true; buildModeUI();
    }

    /**
     * Applies the open page first so its values are saved too. Every task in the map is written,
     * not just the current one.
     */
    private void saveAll() {
        applyEdits();
        // 保存前将 objectives 合回 objective（单条时），否则清空
        for (var t : taskMap.values()) {
            if (t.stages == null) continue;
            for (var st : t.stages) {
                if (st.objectives == null) continue;
                // Syncing from the list before writing keeps the single objective field
                // consistent, since pages other than the objective page change the list without
                // touching it.
                if (st.objectives.size() == 1) st.objective = new LinkedHashMap<>(st.objectives.get(0));
                else st.objective = new LinkedHashMap<>();
            }
        }
        TaskStorage.saveAll(taskMap.values());
        // Rebuilding the entries drops the unsaved asterisk.
        dirty = false; rebuildTaskButtons(); validateCurrent();
    }
    private void revertCurrent() {
        // With no task selected, it only reloads and picks the first task.
        if (curTask == null) { loadTasks(); selectDefaultTask(); rebuildTaskButtons(); buildModeUI(); return; }
        String id = curTask.id;
        // Reloads every task from the file, so unsaved changes in all tasks are dropped, not only
        // those in the current one. The cache holds the objects the editor changed.
        TaskStorage.invalidate();
        loadTasks();
        curTask = taskMap.get(id);
        if (curTask == null) selectDefaultTask();
        // Keeps the stage selection inside the reloaded stage list, or -1 when the task is gone or
        // has no stages.
        curStageIndex = (curTask==null || curTask.stages.isEmpty())? -1 : Math.min(curStageIndex, curTask.stages.size()-1);
        dirty = false; rebuildTaskButtons(); buildModeUI();
    }

    /**
     * Reads back only the widgets of the current page; modes without a case leave the task
     * unchanged.
     */
    private void applyEdits() {
        if (curTask == null) return;
        switch (mode) {
            case TASK_BASICS -> {
                String newId = taskIdBox.getValue().trim();
                // A rename is taken only when the new id is non-empty and not used by another
                // task; otherwise the old id stays, with no message.
                if (!newId.isEmpty() && !newId.equals(curTask.id) && !taskMap.containsKey(newId)) {
                    taskMap.remove(curTask.id); curTask.id = newId; taskMap.put(curTask.id, curTask);
                }
                curTask.display = taskDisplayBox.getValue().trim();
                curTask.prerequisites = new ArrayList<>();
                // Prerequisites are rebuilt from the text each time, so removing one in the box
                // removes it from the task.
                for (String p : taskPrereqBox.getValue().split(",")) { p=p.trim(); if(!p.isEmpty()) curTask.prerequisites.add(p); }
                curTask.isMultiNPC = Boolean.parseBoolean(taskMultiNpcBox.getValue().trim());
            }
            case STAGE_EDIT -> {
                if (curStageIndex>=0 && curStageIndex < curTask.stages.size()) {
                    var st = curTask.stages.get(curStageIndex);
                    st.npc = stageNpcBox.getValue().trim();
                    st.display = stageDisplayBox.getValue().trim();
                    st.response = stageResponseBox.getValue();
                    st.requires_multiple_interactions = Boolean.parseBoolean(stageMultiBox.getValue().trim());
                }
            }
            case OBJECTIVE_EDIT -> flushObjectivePanel();
            case REWARD_EDIT -> {
                curTask.rewards = RewardModels.toRewardMap(finalRewardPanel.getEntries());
                if (curStageIndex>=0 && curStageIndex < curTask.stages.size())
                    curTask.stages.get(curStageIndex).reward = RewardModels.toRewardMap(stageRewardPanel.getEntries());
            }
        }
    }

    /**
     * Returns true in every case, so every task switch and new task goes ahead without a prompt.
     */
    private boolean maybeSwitchTask() {
        // 不提示确认
        return true;
    }

    /* ---------------- 校验 ---------------- */
    private void validateCurrent() {
        validationErrors.clear();
        if (curTask==null) { validationErrors.add("No task selected"); return; }
        if (curTask.id==null || curTask.id.isBlank()) validationErrors.add("Task ID missing");
        else {
            int count=0; for (TaskStorage.TaskDef t: taskMap.values()) if (Objects.equals(t.id, curTask.id)) count++;
            if (count>1) validationErrors.add("Duplicate task id");
        }
        // A prerequisite counts as missing when no map key equals it, so it has to match an id
        // exactly.
        for (String pre : curTask.prerequisites) if (!pre.isBlank() && !taskMap.containsKey(pre)) validationErrors.add("Missing prerequisite: " + pre);
        if (curTask.stages == null || curTask.stages.isEmpty()) validationErrors.add("No stages");
        else {
            for (int i=0;i<curTask.stages.size();i++) {
                var st = curTask.stages.get(i);
                if (st == null) { validationErrors.add("Stage "+(i+1)+" null"); continue; }
                // ensureObjectivesList adds a default objective to a stage that has none, so
                // validation can change the data.
                List<Map<String,Object>> objs = ensureObjectivesList(st);
                if (objs.isEmpty()) validationErrors.add("Stage "+(i+1)+" no objectives");
            }
        }
    }

    /* ---------------- 渲染 & 事件 ---------------- */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Panels are drawn under the widgets, and validation is drawn last so it stays on top.
        renderBackground(g, mouseX, mouseY, pt);
        g.fill(0,0,leftWidth,height,0x80202020);
        g.drawString(font, "Tasks", 8,4,0xFFFFFF,false);
        g.fill(contentX-4,0,width,height,0x80101010);
        g.drawString(font, "View: " + mode.name(), contentX, 4, 0xFFFFFF, false);
        super.render(g, mouseX,mouseY,pt);
        drawValidation(g);
    }

    private void drawValidation(GuiGraphics g) {
        if (validationErrors.isEmpty()) {
            g.drawString(font, "Validation: OK" + (dirty?" (Unsaved)":""), contentX, height-14, dirty?0xFFE8C060:0xFF60E880, false);
            return;
        }
        // Error lines stack upward from 14 pixels above the bottom. Example: 2 errors with
        // lineHeight 9 start at height - 36, with the heading at height - 48.
        int y = height-14 - (validationErrors.size()*(font.lineHeight+2));
        g.drawString(font, "Validation:", contentX, y-12, 0xFFFF8080, false);
        int cur=y;
        for (String e: validationErrors) { g.drawString(font, "- " + e, contentX, cur, 0xFFFFC0C0,false); cur+=font.lineHeight+2; }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Checked before super so Ctrl+S saves even while an edit box has focus, and the key is
        // consumed.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL)!=0 && keyCode == GLFW.GLFW_KEY_S) { saveAll(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void tick() {
        super.tick();
        if (curTask==null) return;
        switch (mode) {
            // A focused field counts as an edit even if nothing is typed, so just clicking into a
            // box sets dirty.
            case TASK_BASICS -> { if (focused(taskIdBox)||focused(taskDisplayBox)||focused(taskPrereqBox)||focused(taskMultiNpcBox)||focused(taskDescBox)) dirty = true; }
            case STAGE_EDIT -> { if (focused(stageNpcBox)||focused(stageDisplayBox)||focused(stageResponseBox)||focused(stageMultiBox)) dirty = true; }
            case JSON_EDIT -> { if (jsonEditable && jsonBox!=null && jsonBox.isFocused()) dirty = true; }
        }
    }
    /**
     * Null-safe, since the fields of pages not yet built are null.
     */
    private boolean focused(AbstractWidget w) { return w!=null && w.isFocused(); }

    @Override
    public void onClose() {
        // Unsaved changes are written on close, with no prompt.
        if (dirty) saveAll();
        Minecraft.getInstance().setScreen(null);
        super.onClose();
    }
    /**
     * The follow-up init keeps the in-memory data rather than reloading when a task is selected or
     * changes are unsaved, and applies the open page's edits first.
     */
    @Override public void resize(Minecraft mc, int width, int height) { super.resize(mc,width,height); init(); }
    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /* ---------------- 工具 ---------------- */
    private Button createButton(String text, int x, int y, int w, int h, Runnable action) {
        // The text is literal, not a translation key.
        return Button.builder(Component.literal(text), b -> action.run()).pos(x,y).size(w,h).build();
    }
    private Button backButton(Runnable back) {
        // Fixed at the top of the content area; the tooltip text is literal.
        Button b = createButton("← Back", contentX, 12, 70, 20, back);
        b.setTooltip(Tooltip.create(Component.literal("返回上一级")));
        return addDyn(b);
    }
    private Button label(Component c, int x, int y) {
        // A disabled button serves as a text label; it is 12 pixels tall and shifted up 2, and its
        // width is capped at 260. It is not registered here, so callers add it.
        Button fake = Button.builder(c, b -> {}).pos(x, y-2).size(Math.min(contentWidth, 260), 12).build();
        fake.active=false; return fake;
    }
    /**
     * Registers the widget and tracks it so the next clearDynamic removes it; returning it lets
     * callers keep a reference.
     */
    private <T extends AbstractWidget> T addDyn(T w) { addRenderableWidget(w); dynamic.add(w); return w; }
    /**
     * Rebuilding the entries makes the asterisk appear on the current task at once.
     */
    private void markDirty() { dirty=true; rebuildTaskButtons(); }
}
