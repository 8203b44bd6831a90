/*
 * Client-to-server request to cancel one AI request. The NPC id, player UUID and request id are
 * encoded together and jointly identify that request.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S packet: 客户端请求取消指定 npc + player + requestId 的 AI 请求
 */
public record CancelAIRequestPacket(String npcId, UUID player, int requestId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CancelAIRequestPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "cancel_ai_request")
    );

    /**
     * Wire order is string, UUID, VarInt; the decoder's constructor arguments are evaluated left
     * to right, so they read back in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelAIRequestPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeUtf(pkt.npcId());
                        buf.writeUUID(pkt.player());
                        buf.writeVarInt(pkt.requestId());
                    },
                    buf -> new CancelAIRequestPacket(buf.readUtf(), buf.readUUID(), buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
