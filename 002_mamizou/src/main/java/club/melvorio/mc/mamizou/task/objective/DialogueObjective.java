/*
 * Dialogue objective naming an NPC id and a required number of interactions; the no-argument
 * constructor leaves npcId null and times at one.
 */
package club.melvorio.mc.mamizou.task.objective;

import club.melvorio.mc.mamizou.task.api.TaskObjective;

public class DialogueObjective implements TaskObjective {
    public String npcId;
    public int times = 1;

    public DialogueObjective() {}

    public DialogueObjective(String npcId, int times) {
        this.npcId = npcId;
        this.times = times;
    }

    @Override
    public String type() {return "dialogue";}
}
