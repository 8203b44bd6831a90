/*
 * Keeps recent task stage advances received from the server in arrival order, each stamped with
 * the client clock on receipt. getLatestFor scans from newest to oldest and returns null when the
 * task has no entry.
 */
package club.melvorio.mc.mamizou.client.task;

import club.melvorio.mc.mamizou.network.packet.TaskStageAdvancePacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side cache of task stage updates.
 */
public final class TaskClientCache {
    private TaskClientCache() {}

    public record TaskStageUpdate(String taskId, int newStageIndex, boolean completed, String rewardSummary,
                                  long timestamp) {
    }

    private static final List<TaskStageUpdate> UPDATES = new ArrayList<>();

    public static void add(TaskStageAdvancePacket pkt) {
        UPDATES.add(new TaskStageUpdate(pkt.taskId(), pkt.newStageIndex(), pkt.completed(), pkt.rewardSummary(), System.currentTimeMillis()));
        // Holds at most 200 entries: the 201st add evicts the oldest.
        if (UPDATES.size() > 200) UPDATES.removeFirst();
    }

    public static List<TaskStageUpdate> getAll() {
        // Returns an unmodifiable snapshot that later adds don't change.
        return List.copyOf(UPDATES);
    }

    public static TaskStageUpdate getLatestFor(String taskId) {
        for (int i = UPDATES.size() - 1; i >= 0; i--) {
            TaskStageUpdate u = UPDATES.get(i);
            if (u.taskId.equals(taskId)) return u;
        }
        return null;
    }
}
