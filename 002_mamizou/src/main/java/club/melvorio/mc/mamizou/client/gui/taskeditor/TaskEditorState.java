package club.melvorio.mc.mamizou.client.gui.taskeditor;

import club.melvorio.mc.mamizou.storage.TaskStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin client-side semantic layer between {@link TaskStorage.TaskDef} and the Widget UI.
 * 1. {@link #build} parses task objectives/rewards into model collections;
 * 2. The editor reads/writes this state;
 * 3. {@link #writeBackToDefs} writes each model back into the TaskDef objective / reward Maps.
 */
public final class TaskEditorState {
    // ===== Task-level model =====
    public static final class TaskState {
        public final TaskStorage.TaskDef def;
        /** Task final rewards (task-level). */
        public List<RewardModels.RewardEntry> finalRewards;
        /** stage index -> stage state. */
        public final List<StageState> stages = new ArrayList<>();

        TaskState(TaskStorage.TaskDef def) { this.def = def; }
    }

    // ===== Stage-level model =====
    public static final class StageState {
        public final TaskStorage.StageDef def;
        /** Objectives of this stage, modeled as a list. */
        public final List<ObjectiveModels.ObjectiveModel> objectiveModels = new ArrayList<>();
        /** This stage's reward (the reward bound to stage.reward). */
        public List<RewardModels.RewardEntry> stageRewards;

        StageState(TaskStorage.StageDef def) { this.def = def; }
    }

    /** taskId -> TaskState. Preserves insertion order to keep iteration stable. */
    private final Map<String, TaskState> tasks = new LinkedHashMap<>();

    private TaskEditorState() {}

    /** Parse the given TaskDefs into a state tree. */
    public static TaskEditorState build(Collection<TaskStorage.TaskDef> defs) {
        TaskEditorState state = new TaskEditorState();
        if (defs == null) return state;
        for (TaskStorage.TaskDef def : defs) {
            if (def == null || def.id == null || def.id.isBlank()) continue;
            TaskState ts = new TaskState(def);
            // parseRewardMap never returns null, so each task and stage gets a list, possibly
            // empty.
            ts.finalRewards = RewardModels.parseRewardMap(def.rewards);
            if (def.stages != null) {
                for (TaskStorage.StageDef sdef : def.stages) {
                    if (sdef == null) continue;
                    StageState ss = new StageState(sdef);
                    // Prefer reading objectives list; fall back to single objective.
                    if (sdef.objectives != null && !sdef.objectives.isEmpty()) {
                        for (Map<String, Object> m : sdef.objectives) {
                            ss.objectiveModels.add(ObjectiveModels.parse(m));
                        }
                    } else {
                        // This path always yields exactly one objective model, even when the
                        // single objective map is absent.
                        ss.objectiveModels.add(ObjectiveModels.parse(sdef.objective));
                    }
                    // Read the reward bound to stage.reward.
                    ss.stageRewards = RewardModels.parseRewardMap(sdef.reward);
                    ts.stages.add(ss);
                }
            }
            state.tasks.put(def.id, ts);
        }
        return state;
    }

    public TaskState get(String taskId) { return tasks.get(taskId); }

    public Collection<TaskState> all() { return tasks.values(); }

    /**
     * Write the state back into the TaskDef objects:
     * - Task-level rewards -> def.rewards (_list)
     * - Stage-level objectives -> def.objectives (all), and def.objective (only when there is exactly one, else empty)
     * - Stage-level rewards -> def.reward (_list)
     */
    public void writeBackToDefs() {
        for (TaskState ts : tasks.values()) {
            // Always true for states from build(), so legacy single-"type" reward maps are
            // rewritten as "_list".
            if (ts.finalRewards != null) {
                ts.def.rewards = RewardModels.toRewardMap(ts.finalRewards);
            }
            for (StageState ss : ts.stages) {
                // objectives is a list view consistent with the modeled objectiveModels
                ss.def.objectives = new ArrayList<>();
                for (ObjectiveModels.ObjectiveModel om : ss.objectiveModels) {
                    ss.def.objectives.add(om.toMap());
                }
                if (ss.objectiveModels.size() == 1) {
                    ss.def.objective = ss.objectiveModels.getFirst().toMap();
                } else {
                    // With zero or several objectives, the single-objective field gets an empty
                    // map rather than null.
                    ss.def.objective = new LinkedHashMap<>();
                }
                if (ss.stageRewards != null) {
                    ss.def.reward = RewardModels.toRewardMap(ss.stageRewards);
                }
            }
        }
    }
}
