/*
 * Names an NPC by id under mamizou:npc_removed; the codec writes that one string and reads it
 * back, with nothing else in the body.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NpcRemovedPacket(String npcId) implements CustomPacketPayload {
    public static final Type<NpcRemovedPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "npc_removed"));
    /**
     * writeUtf here uses its default length cap, not the 256-character cap that the history and
     * reset packets pass.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcRemovedPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.npcId()),
            buf -> new NpcRemovedPacket(buf.readUtf())
    );
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
