/*
 * Maps objective type names to parser functions and turns raw objective maps into TaskObjective
 * instances. Types are stored and looked up in lower case, so "Kill" and "kill" reach the same
 * parser, and a later register call for a name replaces the earlier parser. registerBuiltins adds
 * parsers for dialogue, kill and collect. parse returns null for anything it cannot handle.
 */
package club.melvorio.mc.mamizou.task.runtime;

import club.melvorio.mc.mamizou.task.api.TaskObjective;
import club.melvorio.mc.mamizou.task.objective.CollectObjective;
import club.melvorio.mc.mamizou.task.objective.DialogueObjective;
import club.melvorio.mc.mamizou.task.objective.KillObjective;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * TaskObjectiveRegistry：管理任务目标类型的解析器注册。
 * - 支持按 JSON `type` 字段动态注册解析函数（Map<String,Object> -> TaskObjective）。
 * - 默认注册 builtin：dialogue、kill、collect。
 * - 外部可调用 {@link #register(String, Function)} 扩展新的 objective 类型。
 */
@SuppressWarnings({"unchecked","unused"})
public final class TaskObjectiveRegistry {
	private TaskObjectiveRegistry() {}

	private static final Map<String, Function<Map<String,Object>, TaskObjective>> PARSERS = new HashMap<>();

	public static void register(String type, Function<Map<String,Object>, TaskObjective> parser) {
		PARSERS.put(type.toLowerCase(Locale.ROOT), parser);
	}

	public static TaskObjective parse(Map<String,Object> map) {
		if (map == null) return null;
		Object t = map.get("type");
		if (!(t instanceof String ts)) return null;
		Function<Map<String,Object>, TaskObjective> f = PARSERS.get(ts.toLowerCase(Locale.ROOT));
		if (f == null) return null;
		// Any exception from a parser becomes null, so TaskManager skips that objective instead of
		// failing the stage.
		try { return f.apply(map); } catch (Exception e) { return null; }
	}

	public static void registerBuiltins() {
		// Skips the builtins once all three are registered; a type an extension registered before
		// this call does not keep them out.
		if (PARSERS.containsKey("dialogue") && PARSERS.containsKey("kill") && PARSERS.containsKey("collect")) return; // already
		// If only some builtins are present, all three are registered again, replacing any parser
		// held under those names.
		register("dialogue", map -> {
			String npc = null;
			Object npcValue = map.get("npc");
			if (npcValue instanceof String s) npc = s;
			Object npcIdValue = map.get("npc_id");
			// A string npc wins over npc_id; non-string values are ignored, and a null result lets
			// TaskManager fall back to the stage's NPC or any NPC.
			if (npc == null && npcIdValue instanceof String alias) npc = alias; // 兼容别名
			// Any Number is accepted and truncated by intValue, so 2.9 gives 2.
			int times = 1; Object timesValue = map.get("times"); if (timesValue instanceof Number n) times = n.intValue();
			return new DialogueObjective(npc, times);
		});
		register("kill", map -> {
			// A missing target defaults to zombie; a non-string target is turned into text with
			// toString.
			String target = Objects.toString(map.get("target"), "minecraft:zombie");
			int count = 1; Object countValue = map.get("count"); if (countValue instanceof Number n) count = n.intValue();
			return new KillObjective(target, count);
		});
		register("collect", map -> {
			var co = new CollectObjective();
			Object itemsObj = map.get("items");
			// An items list takes precedence, with its non-map entries skipped; otherwise the map
			// itself is read as one item and count.
			if (itemsObj instanceof List<?> list) {
				for (Object o : list) {
					if (o instanceof Map<?,?>) {
						Map<String,Object> em = (Map<String,Object>) o;
						String itemId = Objects.toString(em.get("item"), "minecraft:stone");
						int count = 1; Object countValue = em.get("count"); if (countValue instanceof Number n) count = n.intValue();
						co.addRequirement(itemId, count);
					}
				}
			} else {
				// 单 item 格式
				String itemId = Objects.toString(map.get("item"), "minecraft:stone");
				int count = 1; Object countValue = map.get("count"); if (countValue instanceof Number n) count = n.intValue();
				co.addRequirement(itemId, count);
			}
			return co;
		});
	}
}
