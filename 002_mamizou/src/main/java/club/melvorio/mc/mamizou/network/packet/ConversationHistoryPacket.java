/*
 * Payload pairing an NPC id with a list of conversation lines, built from a composite codec
 * instead of hand-written read and write methods.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ConversationHistoryPacket(String npcId, List<String> lines) implements CustomPacketPayload {

    public static final Type<ConversationHistoryPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "conversation_history"));

    /**
     * The id is written first, then the lines as a length-prefixed list of UTF-8 strings, and the
     * canonical constructor receives them in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConversationHistoryPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ConversationHistoryPacket::npcId,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ConversationHistoryPacket::lines,
                    ConversationHistoryPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
