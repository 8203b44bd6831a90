/*
 * Payload naming a single NPC by id, encoded as one UTF string under "mamizou:delete_npc".
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeleteNpcPacket(String npcId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DeleteNpcPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "delete_npc")
    );

    /**
     * Only the id travels; the decoder builds the record straight from the single string it reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteNpcPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeUtf(pkt.npcId());
                    },
                    buf -> new DeleteNpcPacket(buf.readUtf())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
