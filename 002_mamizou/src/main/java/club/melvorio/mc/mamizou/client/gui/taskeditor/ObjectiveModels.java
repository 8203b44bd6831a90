/*
 * Converts objective entries between loose string-keyed maps and typed editor models. parse reads
 * the map's "type" field and builds a Dialogue, Kill or Collect model, filling defaults and
 * clamping counts; any other shape is wrapped in Raw. Each model's toMap writes it back in a fixed
 * key order through LinkedHashMap. Raw keeps maps of unknown shape so they survive editing, and
 * deepCopy makes its toMap output a separate copy of the stored maps and of the lists held
 * directly in them. The models are mutable, and their public fields are written directly by the
 * editor panel.
 */
package club.melvorio.mc.mamizou.client.gui.taskeditor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ObjectiveModels {
  private ObjectiveModels() {}

  /**
   * type() gives the value written under "type", and every toMap call builds a new map, so callers
   * may change the result without touching the model.
   */
  public sealed interface ObjectiveModel permits Dialogue, Kill, Collect, Raw {
    String type();
    Map<String, Object> toMap();
  }

  public static final class Dialogue implements ObjectiveModel {
    public String npcOverride = "";
    public int times = 1;

    @Override
    public String type() { return "dialogue"; }

    @Override
    public Map<String, Object> toMap() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("type", "dialogue");
      // A blank override is left out, so the key is absent rather than empty; for example "  "
      // writes no "npc" entry.
      if (npcOverride != null && !npcOverride.isBlank()) {
        m.put("npc", npcOverride);
      }
      // Times below 1 are written as 1, so a stored 0 or -3 becomes 1.
      m.put("times", Math.max(1, times));
      return m;
    }
  }

  public static final class Kill implements ObjectiveModel {
    public String target = "minecraft:zombie";
    public int count = 1;

    @Override
    public String type() { return "kill"; }

    @Override
    public Map<String, Object> toMap() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("type", "kill");
      // A null or blank target falls back to the zombie id rather than writing an empty string.
      m.put("target", target == null || target.isBlank() ? "minecraft:zombie" : target);
      m.put("count", Math.max(1, count));
      return m;
    }
  }

  public static final class Collect implements ObjectiveModel {
    public static final class CollectItem {
      public String itemId = "minecraft:stone";
      public int count = 1;
    }

    public final List<CollectItem> items = new ArrayList<>();

    @Override
    public String type() { return "collect"; }

    @Override
    public Map<String, Object> toMap() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("type", "collect");
      List<Map<String, Object>> arr = new ArrayList<>();
      for (CollectItem it : items) {
        // Rows with a null or blank id are dropped, so a Collect whose ids are all blank writes an
        // empty "items" list.
        if (it.itemId == null || it.itemId.isBlank()) continue;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("item", it.itemId);
        entry.put("count", Math.max(1, it.count));
        arr.add(entry);
      }
      m.put("items", arr);
      return m;
    }
  }

  /**
   * Any unknown objective types are stored raw to preserve data during editing.
   */
  public static final class Raw implements ObjectiveModel {
    /**
     * Holds the map handed over by parse, which is the caller's own instance rather than a copy.
     */
    public Map<String, Object> raw = new LinkedHashMap<>();

    @Override
    public String type() {
      Object t = raw.get("type");
      // A missing or non-string "type" reports "raw".
      return t instanceof String s ? s : "raw";
    }

    @Override
    public Map<String, Object> toMap() {
      return deepCopy(raw);
    }
  }

  public static ObjectiveModel parse(Map<String, Object> map) {
    // Null or empty input gives an empty Raw, whose type() is therefore "raw".
    if (map == null || map.isEmpty()) {
      Raw r = new Raw();
      r.raw = new LinkedHashMap<>();
      return r;
    }
    Object t = map.get("type");
    // A missing or non-string type keeps the whole map as Raw, unchanged.
    if (!(t instanceof String ts)) {
      Raw r = new Raw();
      r.raw = map;
      return r;
    }
    return switch (ts) {
      case "dialogue" -> {
        Dialogue d = new Dialogue();
        Object npc = map.get("npc");
        if (npc instanceof String s) d.npcOverride = s;
        // fallback to npc_id
        Object npcId = map.get("npc_id");
        // "npc_id" is used only when "npc" is missing, not a string, or blank; for example
        // {"npc":"", "npc_id":"guide"} gives "guide".
        if (d.npcOverride == null || d.npcOverride.isBlank()) {
          if (npcId instanceof String s) d.npcOverride = s;
        }
        Object times = map.get("times");
        // Numbers are truncated by intValue and then clamped, so 2.9 gives 2 and 0 gives 1;
        // non-numbers keep the default 1.
        if (times instanceof Number n) d.times = Math.max(1, n.intValue());
        yield d;
      }
      case "kill" -> {
        Kill k = new Kill();
        Object target = map.get("target");
        if (target instanceof String s) k.target = s;
        Object cnt = map.get("count");
        if (cnt instanceof Number n) k.count = Math.max(1, n.intValue());
        yield k;
      }
      case "collect" -> {
        Collect c = new Collect();
        Object items = map.get("items");
        // List elements that are not maps are skipped, and an entry without a string "item" keeps
        // the stone default.
        if (items instanceof List<?> list) {
          for (Object o : list) {
            if (o instanceof Map<?, ?> mm) {
              Map<String, Object> em = (Map<String, Object>) mm;
              Collect.CollectItem ci = new Collect.CollectItem();
              Object id = em.get("item");
              if (id instanceof String s) ci.itemId = s;
              Object co = em.get("count");
              if (co instanceof Number n) ci.count = Math.max(1, n.intValue());
              c.items.add(ci);
            }
          }
        } else {
          // single item shape
          Collect.CollectItem ci = new Collect.CollectItem();
          // Without an "items" list, the top-level "item" and "count" describe one entry, so a map
          // with neither still yields one stone item with count 1.
          Object id = map.get("item");
          if (id instanceof String s) ci.itemId = s;
          Object co = map.get("count");
          if (co instanceof Number n) ci.count = Math.max(1, n.intValue());
          c.items.add(ci);
        }
        yield c;
      }
      // Unrecognised types such as "craft" keep the original map as Raw.
      default -> {
        Raw r = new Raw();
        r.raw = map;
        yield r;
      }
    };
  }

  /**
   * Null gives an empty map. Nested maps are copied recursively, and lists are copied into new
   * ArrayLists whose map elements are also copied. Other values, including lists nested inside
   * lists, are put in as they are.
   */
  public static Map<String, Object> deepCopy(Map<String, Object> in) {
    Map<String, Object> out = new LinkedHashMap<>();
    if (in == null) return out;
    for (Map.Entry<String, Object> e : in.entrySet()) {
      Object v = e.getValue();
      if (v instanceof Map<?, ?> mm) {
        out.put(e.getKey(), deepCopy((Map<String, Object>) mm));
      } else if (v instanceof List<?> list) {
        List<Object> nl = new ArrayList<>();
        for (Object x : list) {
          if (x instanceof Map<?, ?> xm) nl.add(deepCopy((Map<String, Object>) xm)); else nl.add(x);
        }
        out.put(e.getKey(), nl);
      } else {
        out.put(e.getKey(), v);
      }
    }
    return out;
  }
}
