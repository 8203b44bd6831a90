/*
 * Carries one NPC id under mamizou:request_conv_history, capped at 256 characters in both
 * directions.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestConversationHistoryPacket(String npcId) implements CustomPacketPayload {
    public static final Type<RequestConversationHistoryPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "request_conv_history")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestConversationHistoryPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeUtf(p.npcId(), 256),
                    buf -> new RequestConversationHistoryPacket(buf.readUtf(256))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
