/*
 * Carries a list of question strings for an NPC id, plus a request id, under
 * mamizou:suggested_questions.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SuggestedQuestionsPacket(
        String npcId,
        List<String> questions,
        int requestId
) implements CustomPacketPayload {
    public static final Type<SuggestedQuestionsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "suggested_questions"));

    /**
     * composite pairs each codec with its getter, encodes and decodes in that order, and then
     * calls the three-argument constructor. The list goes out as a VarInt count followed by UTF-8
     * strings, and the codec order must match the record's component order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SuggestedQuestionsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, SuggestedQuestionsPacket::npcId,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SuggestedQuestionsPacket::questions,
                    ByteBufCodecs.VAR_INT, SuggestedQuestionsPacket::requestId,
                    SuggestedQuestionsPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
