/*
 * Carries only an NPC id under mamizou:open_npc_editor; the codec writes and reads that single
 * string.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenNpcEditorPacket(String npcId) implements CustomPacketPayload {
    public static final Type<OpenNpcEditorPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "open_npc_editor"));

    /**
     * The id uses writeUtf's default cap of 32767 characters, not the 256 cap used by the history
     * and reset packets.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenNpcEditorPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeUtf(pkt.npcId()),
            buf -> new OpenNpcEditorPacket(buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
