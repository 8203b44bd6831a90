// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.goal.Goal (type only; goals do not run on the host).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
