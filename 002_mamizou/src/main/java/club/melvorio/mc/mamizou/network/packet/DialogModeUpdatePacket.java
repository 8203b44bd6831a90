/*
 * Server-to-client update of three dialog UI flags for one NPC. It is encoded as the id followed
 * by three booleans in component order: taskMode, showTaskButtons, showQuestionSuggestions.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet updating dialog UI flags.
 */
public record DialogModeUpdatePacket(
        String npcId,
        boolean taskMode,
        boolean showTaskButtons,
        boolean showQuestionSuggestions
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DialogModeUpdatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "dialog_mode"));

    /**
     * All three flags have the same type, so swapping two writes or reads would still decode
     * without error but silently exchange the flags; the encoder and decoder must keep the same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DialogModeUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.npcId());
                buf.writeBoolean(pkt.taskMode());
                buf.writeBoolean(pkt.showTaskButtons());
                buf.writeBoolean(pkt.showQuestionSuggestions());
            },
            buf -> new DialogModeUpdatePacket(
                    buf.readUtf(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean()
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
