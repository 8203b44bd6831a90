// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal (does nothing on the host).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    public RandomLookAroundGoal(Mob mob) {
    }
}
