/*
 * Payload reporting that a task reached a new stage or finished, plus a text reward summary,
 * identified as mamizou:task_stage_advance.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 任务阶段推进或完成事件；rewardSummary 为人类可读的奖励摘要。
 */
public record TaskStageAdvancePacket(String taskId, int newStageIndex, boolean completed,
                                     String rewardSummary)
        implements CustomPacketPayload {

    public static final Type<TaskStageAdvancePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "task_stage_advance"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TaskStageAdvancePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The field order is taskId, stage index, completed flag and reward
                        // summary, and the decoder's constructor arguments read in that same
                        // left-to-right order. Reordering either side shifts every later field.
                        buf.writeUtf(pkt.taskId());
                        // As a VarInt, a stage index such as 3 takes one byte, but a negative
                        // index takes five.
                        buf.writeVarInt(pkt.newStageIndex());
                        buf.writeBoolean(pkt.completed());
                        buf.writeUtf(pkt.rewardSummary());
                    },
                    buf -> new TaskStageAdvancePacket(
                            buf.readUtf(),
                            buf.readVarInt(),
                            buf.readBoolean(),
                            buf.readUtf()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
