/*
 * Mutable task model whose prerequisites, stages and rewards start as empty ordered collections
 * rather than null.
 */
package club.melvorio.mc.mamizou.task.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Task {
    public String id;
    public String title;
    public String description;
    public List<String> prerequisites = new ArrayList<>();
    public List<TaskStage> stages = new ArrayList<>();
    public Map<String, Object> rewards = new LinkedHashMap<>();
    public boolean isMultiNPC = false;
}
