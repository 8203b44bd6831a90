/*
 * Runtime stage of a task: index, NPC, response text, typed objectives and a reward map, with
 * non-null defaults for everything except npcId.
 */
package club.melvorio.mc.mamizou.task.model;

import club.melvorio.mc.mamizou.task.api.TaskObjective;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaskStage {
    public int index;
    public String description = "";
    public String npcId;
    public String response = "";
    public List<TaskObjective> objectives = new ArrayList<>();
    public Map<String,Object> reward = new LinkedHashMap<>();
    public boolean requiresMultipleInteractions = false;
}
