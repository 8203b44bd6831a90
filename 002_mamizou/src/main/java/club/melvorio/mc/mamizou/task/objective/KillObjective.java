/*
 * Kill objective naming an entity type by its registry id string, together with a required kill
 * count.
 */
package club.melvorio.mc.mamizou.task.objective;

import club.melvorio.mc.mamizou.task.api.TaskObjective;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class KillObjective implements TaskObjective {
    public final String targetEntityId;
    public final int count;

    public KillObjective(String targetEntityId, int count) {
        this.targetEntityId = targetEntityId;
        this.count = count;
    }

    @Override
    public String type() {
        return "kill";
    }

    /**
     * Compares the type's full registry key string, such as "minecraft:zombie", so targetEntityId
     * must include the namespace to match.
     */
    public boolean matches(EntityType<?> type) {
        ResourceLocation rl = EntityType.getKey(type);
        return rl != null && rl.toString().equals(targetEntityId);
    }
}
