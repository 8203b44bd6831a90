// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.goal.GoalSelector (goals are kept, never run).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(goal);
    }
}
