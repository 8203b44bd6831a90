/*
 * Payload naming one NPC id and one task id, sent under mamizou:task_select.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 选择某 NPC 名下的某个任务。
 */
public record TaskSelectPacket(String npcId, String taskId)
        implements CustomPacketPayload {

    public static final Type<TaskSelectPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "task_select"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TaskSelectPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // npcId is written before taskId, and the decoder's first readUtf fills
                        // npcId because Java evaluates constructor arguments left to right.
                        buf.writeUtf(pkt.npcId());
                        buf.writeUtf(pkt.taskId());
                    },
                    buf -> new TaskSelectPacket(buf.readUtf(), buf.readUtf())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
