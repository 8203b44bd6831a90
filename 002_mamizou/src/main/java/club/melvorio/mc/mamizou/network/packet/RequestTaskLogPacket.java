/*
 * Empty request under mamizou:request_task_log that carries no fields.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestTaskLogPacket() implements CustomPacketPayload {
    public static final Type<RequestTaskLogPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "request_task_log")
    );

    /**
     * No bytes are written or read, so this packet differs from other empty requests, such as the
     * API config one, only by TYPE; its id string must stay distinct.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTaskLogPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {},
                    buf -> new RequestTaskLogPacket()
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
