/*
 * Carries one NPC id under mamizou:reset_conversation, in the same one-string layout as the
 * history request.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResetConversationPacket(String npcId) implements CustomPacketPayload {
    public static final Type<ResetConversationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "reset_conversation")
    );

    /**
     * The 256-character cap applies both when writing and when reading; a 257-character id fails
     * on encode, so NPC ids must stay within it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetConversationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeUtf(pkt.npcId(), 256),
            buf -> new ResetConversationPacket(buf.readUtf(256))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
