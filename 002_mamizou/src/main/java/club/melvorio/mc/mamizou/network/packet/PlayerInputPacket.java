/*
 * Carries a message string for an NPC under mamizou:player_input, together with the NPC id, the
 * sender's UUID and an integer request id.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerInputPacket(String npcId, UUID player, String message, int requestId) implements CustomPacketPayload {
    public static final Type<PlayerInputPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "player_input"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInputPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.npcId());
                buf.writeUUID(pkt.player());
                buf.writeUtf(pkt.message());
                buf.writeVarInt(pkt.requestId());
            },
            buf -> new PlayerInputPacket(
                    buf.readUtf(),
                    buf.readUUID(),
                    buf.readUtf(),
                    buf.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
