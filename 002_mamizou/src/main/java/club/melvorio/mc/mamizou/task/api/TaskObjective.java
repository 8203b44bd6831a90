/*
 * Objective contract: a type tag, with progress of zero and display text equal to the type unless
 * overridden.
 */
package club.melvorio.mc.mamizou.task.api;

import net.minecraft.world.entity.player.Player;

public interface TaskObjective {
    String type();

    default float getProgress(Player player) {
        return 0f;
    }

    default String getDisplayText(Player player) {
        return type();
    }

}
