/*
 * Carries a whole list of task log entries as one payload under the mamizou:task_log_snapshot id.
 * The codec writes a VarInt entry count and then, for each entry, its id, title, stage index,
 * stage description, a counted list of objective progress strings and a completed flag. The read
 * method consumes the fields in exactly that order, so a change to write must be mirrored in read.
 */
package club.melvorio.mc.mamizou.network.packet;

import club.melvorio.mc.mamizou.task.model.TaskLogEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TaskLogSnapshotPacket(List<TaskLogEntry> entries) implements CustomPacketPayload {

    public static final Type<TaskLogSnapshotPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "task_log_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TaskLogSnapshotPacket> STREAM_CODEC =
            StreamCodec.of(TaskLogSnapshotPacket::write, TaskLogSnapshotPacket::read);

    private static void write(RegistryFriendlyByteBuf buf, TaskLogSnapshotPacket pkt) {
        List<TaskLogEntry> list = pkt.entries();
        buf.writeVarInt(list.size());
        for (TaskLogEntry e : list) {
            buf.writeUtf(e.taskId());
            // A null title is sent as an empty string, so the receiver gets "" back rather than
            // null; the stage description below is handled the same way.
            buf.writeUtf(e.title() == null ? "" : e.title());
            buf.writeVarInt(e.stageIndex());
            buf.writeUtf(e.stageDescription() == null ? "" : e.stageDescription());
            // The objective list is length-prefixed so that read knows how many strings to take
            // before the completed flag.
            buf.writeVarInt(e.objectivesProgress().size());
            for (String s : e.objectivesProgress()) buf.writeUtf(s);
            buf.writeBoolean(e.completed());
        }
    }

    private static TaskLogSnapshotPacket read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The count only sizes the list's starting capacity; an entry count of zero yields an
        // empty list.
        List<TaskLogEntry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String taskId = buf.readUtf();
            String title = buf.readUtf();
            int stageIdx = buf.readVarInt();
            String stageDesc = buf.readUtf();
            int m = buf.readVarInt();
            List<String> objectives = new ArrayList<>(m);
            for (int j = 0; j < m; j++) objectives.add(buf.readUtf());
            boolean completed = buf.readBoolean();
            list.add(new TaskLogEntry(taskId, title, stageIdx, stageDesc, objectives, completed));
        }
        return new TaskLogSnapshotPacket(list);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
