/*
 * Keeps one shared set of runtime tasks built from the stored definitions and moves each player's
 * progress through their stages. reload replaces the definitions and rebuilds the runtime map.
 * Every event handler, availability check and log query then reads that map. Dialogue, kill and
 * inventory events each look only at the current stage of tasks the player has accepted and not
 * finished. They update counters stored per task and stage index under keys such as
 * "kill:<target>", and a completed stage advances, paying the stage reward and, after the last
 * stage, the task rewards. Player progress is saved after every event pass.
 */
package club.melvorio.mc.mamizou.task.runtime;

import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.storage.PlayerProgressStorage;
import club.melvorio.mc.mamizou.storage.TaskStorage;
import club.melvorio.mc.mamizou.task.api.TaskObjective;
import club.melvorio.mc.mamizou.task.model.Task;
import club.melvorio.mc.mamizou.task.model.TaskLogEntry;
import club.melvorio.mc.mamizou.task.model.TaskStage;
import club.melvorio.mc.mamizou.task.objective.CollectObjective;
import club.melvorio.mc.mamizou.task.objective.DialogueObjective;
import club.melvorio.mc.mamizou.task.objective.KillObjective;
import club.melvorio.mc.mamizou.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/**
 * 任务运行时管理器：
 * - 负责加载原始 raw 定义并构建运行时 Task（支持多目标）
 * - 处理各类事件的进度更新与阶段推进
 * - 管理可接任务查询与奖励发放
 */
public final class TaskManager {
	/**
	 * Created when the class loads, so the builtin objective parsers and the dialogue bridge are
	 * set up by the constructor before any reload can run.
	 */
	private static final TaskManager INSTANCE = new TaskManager();

	public static TaskManager get() { return INSTANCE; }

	/**
	 * Definitions keyed by their storage map key; replaced as a whole on each reload and read only
	 * there.
	 */
	private Map<String, TaskStorage.TaskDef> raw = new LinkedHashMap<>();
	/**
	 * Built tasks keyed by their id; if two definitions end up with the same id, the later one in
	 * load order replaces the earlier.
	 */
	private final Map<String, Task> runtime = new ConcurrentHashMap<>();

	private TaskManager() {
		// 注册内建 objective 类型 (dialogue / kill / collect)
		TaskObjectiveRegistry.registerBuiltins();
		// 桥接对话系统（Dialogue 完成事件）
		DialogueTaskBridge.init();
	}

	/**
	 * Loads every definition and rebuilds the runtime map from scratch. Null definitions are
	 * skipped, and a blank id is filled in from the map key, so a definition stored under key "a"
	 * with no id becomes task "a". The second check only skips when the key itself is null or
	 * blank.
	 */
	public void reload() {
		this.raw = TaskStorage.loadAll();
		runtime.clear();
		for (Map.Entry<String, TaskStorage.TaskDef> e : raw.entrySet()) {
			String keyId = e.getKey();
			TaskStorage.TaskDef def = e.getValue();
			if (def == null) continue; // 跳过空定义
			if (def.id == null || def.id.isBlank()) def.id = keyId; // fallback：使用 map key 作为 id
			if (def.id == null || def.id.isBlank()) {
				Log.warn("Skip task because id still null after fallback key={}", keyId);
				continue;
			}
			Task rt = buildRuntime(def);
			if (rt != null && rt.id != null) runtime.put(rt.id, rt);
		}
		Log.info("TaskManager.reload loaded {} tasks (runtime={})", raw.size(), runtime.size());
	}

	public Collection<Task> allTasks() { return runtime.values(); }
	public Task getTask(String id) { return runtime.get(id); }

	/**
	 * Copies a definition into a Task, giving stages consecutive indexes among the non-null stage
	 * defs, so a null entry leaves no gap: defs [s0, null, s1] get indexes 0 and 1. Lists and maps
	 * go into new collections, and null text or maps become empty values.
	 */
	private Task buildRuntime(TaskStorage.TaskDef def) {
		if (def == null || def.id == null) return null;
		Task t = new Task();
		t.id = def.id;
		t.title = def.display;
		t.prerequisites = def.prerequisites == null ? List.of() : new ArrayList<>(def.prerequisites);
		t.rewards = def.rewards == null ? new LinkedHashMap<>() : new LinkedHashMap<>(def.rewards);
		t.isMultiNPC = def.isMultiNPC;
		int idx = 0;
		if (def.stages != null) {
			for (TaskStorage.StageDef sdef : def.stages) {
				if (sdef == null) continue;
				TaskStage st = new TaskStage();
				st.index = idx++;
				st.description = sdef.display == null ? "" : sdef.display;
				// A blank NPC, as the editor saves an empty field, means any NPC, like null.
				st.npcId = sdef.npc == null || sdef.npc.isBlank() ? null : sdef.npc;
				st.response = sdef.response == null ? "" : sdef.response;
				st.requiresMultipleInteractions = sdef.requires_multiple_interactions;
				st.reward = sdef.reward == null ? new LinkedHashMap<>() : new LinkedHashMap<>(sdef.reward);
				// objectives（支持单 objective 和 objectives 数组）
				List<Map<String, Object>> rawObjs;
				// A non-empty objectives list wins over the single objective map; objectives the
				// registry cannot parse are dropped, so a stage may end up with none.
				if (sdef.objectives != null && !sdef.objectives.isEmpty()) rawObjs = sdef.objectives;
				else if (sdef.objective != null && !sdef.objective.isEmpty()) rawObjs = List.of(sdef.objective);
				else rawObjs = List.of();
				for (Map<String, Object> om : rawObjs) {
					var obj = TaskObjectiveRegistry.parse(om);
					if (obj != null) st.objectives.add(obj);
				}
				// 如果指定 requires_multiple_interactions，强制 dialogue 需要 times >= 2
				if (st.requiresMultipleInteractions) {
					for (var obj : st.objectives) {
						if (obj instanceof DialogueObjective dobj) {
							if (dobj.times <= 1) dobj.times = 2; // 需要至少两次交互
						}
					}
				}
				t.stages.add(st);
			}
		}
		return t;
	}

	// ====== 事件入口 ======

	/** 对话交互（开始或继续）。记录 dialogue 类型进度。 */
	public void onDialogueInteraction(ServerPlayer player, String npcId) {
		var data = PlayerProgressStorage.get(player);
		for (Task task : runtime.values()) {
			// A stage index at or past stages.size() means the task is finished, which is exactly
			// what completeTask stores. A task the player has not accepted makes no progress.
			int stageIdx = PlayerProgressStorage.getStageIndex(data, task.id);
			if (stageIdx >= task.stages.size() || !data.activeStages.containsKey(task.id)) continue; // 已完成
			TaskStage st = task.stages.get(stageIdx);
			// stage 级别 NPC 校验（若 st.npcId 指定则必须匹配当前 NPC）
			if (st.npcId != null && !Objects.equals(st.npcId, npcId)) continue;
			// The stage is checked for completion only when at least one dialogue objective
			// matched this NPC and its counter moved.
			boolean changed = false;
			for (TaskObjective obj : st.objectives) {
				if (obj instanceof DialogueObjective dobj) {
					if (!dialogueMatches(dobj, st, npcId)) continue;
					// Objectives with the same target share one counter: two dialogue objectives
					// both aimed at NPC "a" each add one per interaction to "dialogue:a", so it
					// rises by two.
					String key = "dialogue:" + dialogueTargetKey(dobj, st);
					incrementObjectiveCount(data, task.id, st.index, key, 1);
					changed = true;
				}
			}
			if (changed) {
				if (isStageCompleted(data, task, st)) {
					advanceStage(player, data, task, st);
				}
			}
		}
		// Saves even when no task changed.
		PlayerProgressStorage.save(player.getUUID());
	}

	/** 玩家击杀实体事件：更新击杀目标进度。 */
	public void onEntityKilled(ServerPlayer player, EntityType<?> type) {
		var data = PlayerProgressStorage.get(player);
		for (Task task : runtime.values()) {
			int stageIdx = PlayerProgressStorage.getStageIndex(data, task.id);
			if (stageIdx >= task.stages.size() || !data.activeStages.containsKey(task.id)) continue;
			TaskStage st = task.stages.get(stageIdx);
			boolean changed = false;
			for (TaskObjective obj : st.objectives) {
				// Each matching kill objective adds one per kill; completion is rechecked only
				// after such a change.
				if (obj instanceof KillObjective k && k.matches(type)) {
					incrementObjectiveCount(data, task.id, st.index, "kill:" + k.targetEntityId, 1);
					changed = true;
				}
			}
			if (changed && isStageCompleted(data, task, st)) advanceStage(player, data, task, st);
		}
		PlayerProgressStorage.save(player.getUUID());
	}

	/** 背包变化：重新统计 collect 类目标所需物品完成度。 */
	public void onInventoryChange(ServerPlayer player) {
		var data = PlayerProgressStorage.get(player);
		for (Task task : runtime.values()) {
			int stageIdx = PlayerProgressStorage.getStageIndex(data, task.id);
			if (stageIdx >= task.stages.size() || !data.activeStages.containsKey(task.id)) continue;
			TaskStage st = task.stages.get(stageIdx);
			boolean changed = false;
			for (TaskObjective obj : st.objectives) {
				if (obj instanceof CollectObjective cobj) {
					for (var req : cobj.requirements.entrySet()) {
						int have = countItem(player, req.getKey());
						// Counts are recomputed from the inventory rather than accumulated, and
						// are capped at the requirement, so they can fall: with 5 required and 4
						// held the counter is 4, and after dropping two it becomes 2.
						setObjectiveCount(data, task.id, st.index, "collect:" + req.getKey(), Math.min(have, req.getValue()));
					}
					// Set for any collect objective even when no count moved, so every inventory
					// event rechecks the stage.
					changed = true;
				}
			}
			if (changed && isStageCompleted(data, task, st)) advanceStage(player, data, task, st);
		}
		PlayerProgressStorage.save(player.getUUID());
	}

	// ====== 可接任务 / 校验 ======

	public List<Task> getAvailableTasks(ServerPlayer player, NPCEntity npc) {
		// A null NPC yields only tasks whose first stage names no NPC.
		return getAvailableTasksForNpc(player, npc == null ? null : npc.getNpcId());
	}

	public List<Task> getAvailableTasksForNpc(ServerPlayer player, String npcId) {
		var data = PlayerProgressStorage.get(player);
		List<Task> result = new ArrayList<>();
		for (Task t : runtime.values()) {
			if (canStartForNpcId(data, t, npcId)) result.add(t);
		}
		return result;
	}

	/**
	 * ok with an empty reason on success; otherwise reason holds the first failed check as text.
	 */
	public record ValidationResult(boolean ok, String reason) {}

	/**
	 * Runs the same checks as canStartForNpcId but reports the first one that fails; it does not
	 * start the task. A null npcId only passes when the first stage names no NPC. All missing
	 * prerequisites are listed together, e.g. "Missing prerequisites: a, b".
	 */
	public ValidationResult validateTaskStart(ServerPlayer player, String taskId, String npcId) {
		if (taskId == null || taskId.isBlank()) return new ValidationResult(false, "Task id missing");
		Task task = runtime.get(taskId);
		if (task == null) return new ValidationResult(false, "Task not found");
		var data = PlayerProgressStorage.get(player);
		if (data.completedTasks.contains(task.id)) return new ValidationResult(false, "Task already completed");
		if (data.activeStages.containsKey(task.id)) return new ValidationResult(false, "Task already active");
		if (task.stages.isEmpty()) return new ValidationResult(false, "Task has no stages");
		var first = task.stages.get(0);
		if (first.npcId != null && !Objects.equals(first.npcId, npcId)) {
			return new ValidationResult(false, "First stage NPC mismatch");
		}
		// prerequisites
		List<String> missing = new ArrayList<>();
		for (String pre : task.prerequisites) if (!data.completedTasks.contains(pre)) missing.add(pre);
		if (!missing.isEmpty()) return new ValidationResult(false, "Missing prerequisites: " + String.join(", ", missing));
		return new ValidationResult(true, "");
	}

	/**
	 * Returns false at the first failed check. The player must have neither completed nor started
	 * the task and must have finished every prerequisite. They must also be at the first stage's
	 * NPC, unless that stage names none.
	 */
	private boolean canStartForNpcId(PlayerProgressStorage.Data data, Task task, String npcId) {
		if (task == null || task.id == null) return false;
		if (data.completedTasks.contains(task.id)) return false;
		if (data.activeStages.containsKey(task.id)) return false;
		for (String pre : task.prerequisites) if (!data.completedTasks.contains(pre)) return false;
		if (task.stages.isEmpty()) return false;
		TaskStage first = task.stages.get(0);
		return first.npcId == null || Objects.equals(first.npcId, npcId);
	}

	// ====== 任务日志 ======

	/** One entry per started or completed task; active ones list their objectives with the player's counts. */
	public List<TaskLogEntry> taskLog(ServerPlayer player) {
		var data = PlayerProgressStorage.get(player);
		List<TaskLogEntry> log = new ArrayList<>();
		for (Task task : runtime.values()) {
			boolean completed = data.completedTasks.contains(task.id);
			if (!completed && !data.activeStages.containsKey(task.id)) continue;
			int stageIdx = PlayerProgressStorage.getStageIndex(data, task.id);
			List<String> lines = new ArrayList<>();
			String desc = "";
			// Completed tasks get an empty description and no objective lines; an active task
			// shows its current stage text and one line per counter, e.g. "Kill minecraft:zombie:
			// 2/5".
			if (!completed && stageIdx < task.stages.size()) {
				TaskStage st = task.stages.get(stageIdx);
				desc = st.description;
				for (TaskObjective obj : st.objectives) {
					if (obj instanceof DialogueObjective dobj) {
						String key = dialogueTargetKey(dobj, st);
						// Shows the same target isStageCompleted requires, so times 0 displays as
						// 1.
						lines.add("Talk to " + ("*".equals(key) ? "any NPC" : key) + ": " + getObjectiveCount(data, task.id, st.index, "dialogue:" + key) + "/" + Math.max(1, dobj.times));
					} else if (obj instanceof KillObjective k) {
						lines.add("Kill " + k.targetEntityId + ": " + getObjectiveCount(data, task.id, st.index, "kill:" + k.targetEntityId) + "/" + k.count);
					} else if (obj instanceof CollectObjective c) {
						for (var req : c.requirements.entrySet())
							lines.add("Collect " + req.getKey() + ": " + getObjectiveCount(data, task.id, st.index, "collect:" + req.getKey()) + "/" + req.getValue());
					}
				}
			}
			log.add(new TaskLogEntry(task.id, task.title, stageIdx, desc, lines, completed));
		}
		return log;
	}

	// ====== 内部进度判定 ======

	private boolean isStageCompleted(PlayerProgressStorage.Data data, Task task, TaskStage st) {
		// Every objective must be met. An objective type other than these three is not checked and
		// does not block completion, and a stage with no objectives counts as complete. Dialogue
		// needs at least one talk even when times is 0 or negative.
		for (TaskObjective obj : st.objectives) {
			if (obj instanceof DialogueObjective dobj) {
				String targetKey = dialogueTargetKey(dobj, st);
				int need = Math.max(1, dobj.times);
				int have = getObjectiveCount(data, task.id, st.index, "dialogue:" + targetKey);
				if (have < need) return false;
			} else if (obj instanceof KillObjective k) {
				int have = getObjectiveCount(data, task.id, st.index, "kill:" + k.targetEntityId);
				if (have < k.count) return false;
			} else if (obj instanceof CollectObjective c) {
				for (var req : c.requirements.entrySet()) {
					int have = getObjectiveCount(data, task.id, st.index, "collect:" + req.getKey());
					if (have < req.getValue()) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Pays the stage reward before moving on. For a task with 3 stages, finishing stage index 2
	 * gives next = 3, so the task completes instead. Otherwise the stored index moves to next, the
	 * old stage's counters are cleared, and the client gets a non-final advance packet carrying
	 * the stage reward as JSON, or an empty string when there is none.
	 */
	private void advanceStage(ServerPlayer player, PlayerProgressStorage.Data data, Task task, TaskStage st) {
		// 奖励
		giveReward(player, st.reward);
		String stageRewardJson = (st.reward == null || st.reward.isEmpty()) ? "" : club.melvorio.mc.mamizou.storage.JsonUtils.GSON.toJson(st.reward);
		int next = st.index + 1;
		if (next >= task.stages.size()) { completeTask(player, data, task); }
		else {
			// 推进阶段
			PlayerProgressStorage.setStageIndex(data, task.id, next);
			PlayerProgressStorage.clearObjectiveProgress(data, task.id, st.index);
			// 发送进度同步包（非任务完成阶段），携带上一阶段 reward
			var nextStage = task.stages.get(next);
			net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new club.melvorio.mc.mamizou.network.packet.TaskStageAdvancePacket(task.id, next, false, stageRewardJson));
			// 阶段推进时通过简单系统消息提示
			if (nextStage.response != null && !nextStage.response.isBlank()) {
				player.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Task] " + nextStage.response));
			}
		}
	}

	/**
	 * On the last stage, advanceStage has already paid that stage's reward, so the player gets
	 * both it and the task rewards. Storing stages.size() as the index is what makes the event
	 * handlers skip the task from now on; the packet sends that index with the final flag set.
	 */
	private void completeTask(ServerPlayer player, PlayerProgressStorage.Data data, Task task) {
		// 完成奖励
		giveReward(player, task.rewards);
		data.completedTasks.add(task.id);
		// 阶段位置设为末尾（已完成）
		PlayerProgressStorage.setStageIndex(data, task.id, task.stages.size());
		String finalRewardJson = (task.rewards == null || task.rewards.isEmpty()) ? "" : club.melvorio.mc.mamizou.storage.JsonUtils.GSON.toJson(task.rewards);
		net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new club.melvorio.mc.mamizou.network.packet.TaskStageAdvancePacket(task.id, task.stages.size(), true, finalRewardJson));
	}

	/**
	 * The objective's own NPC overrides the stage's; with neither set, any interaction counts.
	 */
	private boolean dialogueMatches(DialogueObjective dobj, TaskStage st, String npcId) {
		if (dobj.npcId != null) return Objects.equals(dobj.npcId, npcId);
		if (st.npcId != null) return Objects.equals(st.npcId, npcId);
		// 若都未指定则任何关联该阶段的 NPC 交互都算进度（无 NPC id 也算）
		return true;
	}

	/**
	 * Builds the counter key used both when counting and when checking, so the two must stay in
	 * step; blank ids fall through to the stage NPC, then to "*".
	 */
	private String dialogueTargetKey(DialogueObjective dobj, TaskStage st) {
		if (dobj.npcId != null && !dobj.npcId.isBlank()) return dobj.npcId;
		if (st.npcId != null && !st.npcId.isBlank()) return st.npcId;
		return "*"; // 任意 NPC
	}

	// ====== 奖励 ======

	private void giveReward(ServerPlayer player, Map<String, Object> reward) {
		// Nothing happens for a null or empty map or a null player.
		if (reward == null || reward.isEmpty() || player == null) return;
		// The editor writes {"_list":[...]}: each entry is one reward map.
		if (reward.get("_list") instanceof List<?> list) {
			// Each list entry goes through this method again, so entries can mix reward types;
			// entries that are not maps are skipped.
			for (Object o : list) if (o instanceof Map<?,?> m) giveReward(player, (Map<String,Object>) m);
			return;
		}
		// The type is matched case-insensitively; a missing or unknown type gives nothing.
		String type = Objects.toString(reward.get("type"), "").toLowerCase(java.util.Locale.ROOT);
		switch (type) {
			case "item" -> {
				// A missing item defaults to stone and a missing count to 1; a count of 0 or less
				// gives nothing.
				String itemId = Objects.toString(reward.get("item"), "minecraft:stone");
				int count = 1;
				Object c = reward.get("count");
				if (c instanceof Number n) count = n.intValue();
				var rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
				if (rl != null) {
					var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
					// Ids that do not parse or that resolve to air give nothing.
					if (item != net.minecraft.world.item.Items.AIR) {
						// 按物品堆叠上限拆分给予：例如 count=128 堆栈上限=64 -> 发 2 组
						int remaining = count;
						while (remaining > 0) {
							// For 100 ender pearls with a stack limit of 16, this loop hands out
							// six stacks of 16 and one of 4.
							int stackSize = Math.min(remaining, new net.minecraft.world.item.ItemStack(item).getMaxStackSize());
							var stack = new net.minecraft.world.item.ItemStack(item, stackSize);
							// What does not fit in the inventory is dropped at the player's feet, as
							// /give does, so a full inventory loses nothing.
							if (!player.addItem(stack) || !stack.isEmpty()) player.drop(stack, false);
							remaining -= stackSize;
						}
					}
				}
			}
			case "xp" -> {
				int amount = 0; Object v = reward.get("value");
				if (v instanceof Number n) amount = n.intValue();
				// Missing, non-numeric or non-positive values give no experience.
				if (amount > 0) player.giveExperiencePoints(amount);
			}
			case "command" -> {
				// 执行简单命令：必须包含 cmd，可选 as_player(boolean)。
				Object cmdObj = reward.get("cmd");
				if (!(cmdObj instanceof String rawCmd) || rawCmd.isBlank()) break;
				String cmd = rawCmd.trim();
				// 去除前导斜杠
				if (cmd.startsWith("/")) cmd = cmd.substring(1).trim();
				if (cmd.isEmpty()) break;
				// 占位符替换 {player}
				cmd = cmd.replace("{player}", player.getGameProfile().getName());
				// 黑名单检查（前后加空格便于匹配首词）
				String lower = (" " + cmd.toLowerCase(java.util.Locale.ROOT) + " ");
				String[] banned = {" op ", "deop", " stop", " reload", " whitelist", " ban", " pardon", " kick"}; 
				// A command containing any listed fragment anywhere is dropped without running and
				// without a log line. Only this reward map is abandoned, so other entries of an
				// enclosing _list still run.
				for (String b : banned) {
					if (lower.contains(b)) return; // 直接丢弃不执行
				}
				var server = player.getServer();
				if (server == null) break;
				boolean asPlayer = false; Object ap = reward.get("as_player");
				// as_player must be a real boolean; a string "true" leaves it false.
				if (ap instanceof Boolean b) asPlayer = b;
				try {
					// With as_player the command runs with the player's own permissions.
					if (asPlayer) {
						server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), cmd);
					} else {
						// 以控制台权限执行
						server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), cmd);
					}
				} catch (Exception e) {
					// Failures are only logged, so other entries of an enclosing _list are still
					// paid.
					Log.warn("Task reward command failed cmd={} ex={}", cmd, e.toString());
				}
			}
			default -> { /* ignore */ }
		}
	}

	// ====== 物品统计 ======

	private int countItem(ServerPlayer player, String itemId) {
		// Sums the stacks in the inventory's items list whose registry id equals the parsed id; an
		// id that does not parse counts as 0.
		var rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
		if (rl == null) return 0;
		int total = 0;
		for (var stack : player.getInventory().items) {
			if (stack.isEmpty()) continue;
			if (stack.getItem().builtInRegistryHolder().key().location().equals(rl)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	// ====== objective 进度辅助 ======

	private void incrementObjectiveCount(PlayerProgressStorage.Data data, String taskId, int stageIdx, String key, int delta) {
		Map<String,Integer> map = PlayerProgressStorage.getObjectiveProgress(data, taskId, stageIdx);
		// A key not yet present starts from 0.
		map.put(key, map.getOrDefault(key, 0) + delta);
	}

	private void setObjectiveCount(PlayerProgressStorage.Data data, String taskId, int stageIdx, String key, int value) {
		Map<String,Integer> map = PlayerProgressStorage.getObjectiveProgress(data, taskId, stageIdx);
		// Overwrites rather than adds, which is what lets collect counts go down.
		map.put(key, value);
	}

	private int getObjectiveCount(PlayerProgressStorage.Data data, String taskId, int stageIdx, String key) {
		Map<String,Integer> map = PlayerProgressStorage.getObjectiveProgress(data, taskId, stageIdx);
		// An objective never counted reads as 0.
		return map.getOrDefault(key, 0);
	}
}
