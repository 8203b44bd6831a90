/*
 * Collect objective that maps item ids to required counts, in the order they were added.
 */
package club.melvorio.mc.mamizou.task.objective;

import club.melvorio.mc.mamizou.task.api.TaskObjective;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectObjective implements TaskObjective {
    public final Map<String,Integer> requirements = new LinkedHashMap<>();

    /**
     * Adding the same item id again replaces its count rather than adding to it.
     */
    public void addRequirement(String itemId, int count) {
        requirements.put(itemId, count);
    }

    @Override
    public String type() { return "collect"; }
}
