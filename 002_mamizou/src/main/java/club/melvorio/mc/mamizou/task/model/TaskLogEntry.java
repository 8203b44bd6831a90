/*
 * Immutable snapshot of one task for the log: current stage, objective progress lines and
 * completion.
 */
package club.melvorio.mc.mamizou.task.model;

import java.util.List;

public record TaskLogEntry(String taskId, String title, int stageIndex, String stageDescription,
                            List<String> objectivesProgress, boolean completed) {
}
