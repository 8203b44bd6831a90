/*
 * Converts rewards between loosely typed maps and editable RewardEntry objects. parseRewardMap
 * accepts either a map whose "_list" key holds reward maps, or a single reward map with a "type"
 * key, and builds each entry through fromMap. toRewardMap goes back through toMap and always emits
 * the "_list" form. Counts are clamped to at least 1 in both directions.
 */
package club.melvorio.mc.mamizou.client.gui.taskeditor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared reward models + parsing.
 */
public final class RewardModels {
    private RewardModels() {}

    /**
     * The count field is the item count for "item" and the amount for "xp". Fields the current
     * type does not use keep their values but are not written out.
     */
    public static final class RewardEntry {
        public String type = "item";
        public String itemId = "minecraft:stone";
        public int count = 1;
        public String cmd = "";
        public boolean asPlayer = false;

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", type);
            // A type other than the three known ones yields a map with only "type". An xp entry
            // with count 0 becomes {type=xp, value=1}.
            switch (type) {
                case "item" -> {
                    m.put("item", itemId == null || itemId.isBlank() ? "minecraft:stone" : itemId);
                    m.put("count", Math.max(1, count));
                }
                case "xp" -> m.put("value", Math.max(1, count));
                case "command" -> {
                    m.put("cmd", cmd == null ? "" : cmd);
                    m.put("as_player", asPlayer);
                }
            }
            return m;
        }

        public static RewardEntry fromMap(Map<String, Object> map) {
            RewardEntry r = new RewardEntry();
            if (map == null) return r;
            Object t = map.get("type");
            // A missing or non-string type keeps the default "item", so an empty map yields a
            // stone item with count 1.
            if (t instanceof String s) r.type = s;
            switch (r.type) {
                case "item" -> {
                    Object item = map.get("item");
                    if (item instanceof String id) r.itemId = id;
                    Object cnt = map.get("count");
                    // intValue truncates, so 2.7 becomes 2, and anything at or below zero becomes
                    // 1.
                    if (cnt instanceof Number n) r.count = Math.max(1, n.intValue());
                }
                case "xp" -> {
                    Object v = map.get("value");
                    if (v instanceof Number n) r.count = Math.max(1, n.intValue());
                }
                case "command" -> {
                    Object c = map.get("cmd");
                    if (c instanceof String s) r.cmd = s;
                    Object ap = map.get("as_player");
                    if (ap instanceof Boolean b) r.asPlayer = b;
                }
            }
            return r;
        }
    }

    /** Parses a reward Map (stage.reward or task.rewards) into a list of {@link RewardEntry}. */
    @SuppressWarnings("unchecked")
    public static List<RewardEntry> parseRewardMap(Map<String, Object> reward) {
        List<RewardEntry> list = new ArrayList<>();
        if (reward == null || reward.isEmpty()) return list;
        // "_list" is checked first, so a map holding both keys is read as a list. Non-map elements
        // are skipped, and the cast assumes string keys.
        if (reward.containsKey("_list")) {
            Object l = reward.get("_list");
            if (l instanceof List<?> rawList) {
                for (Object o : rawList) {
                    if (o instanceof Map<?, ?> mm) {
                        list.add(RewardEntry.fromMap((Map<String, Object>) mm));
                    }
                }
            }
        } else if (reward.containsKey("type")) {
            list.add(RewardEntry.fromMap(reward));
        }
        // Unknown structure returns empty
        return list;
    }

    /** Converts a list of {@link RewardEntry} rows back to the reward Map format. */
    public static Map<String, Object> toRewardMap(List<RewardEntry> entries) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> arr = new ArrayList<>();
        for (RewardEntry e : entries) {
            // Entries with a null or blank type are dropped, and an empty list still produces
            // {_list=[]}.
            if (e.type == null || e.type.isBlank()) continue;
            arr.add(e.toMap());
        }
        out.put("_list", arr);
        return out;
    }
}
