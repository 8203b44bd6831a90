/*
 * Carries live transcript text for a voice session as mamizou:voice_stream_partial, keyed by NPC
 * id and session id.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 流式语音的实时转写文字；isFinal 为 true 时 text 为最终版。
 */
public record VoiceStreamPartialPacket(String npcId, String sessionId, String text,
                                       boolean isFinal) implements CustomPacketPayload {

    public static final Type<VoiceStreamPartialPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "voice_stream_partial"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceStreamPartialPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The fields are written as npcId, sessionId, text and then isFinal. The
                        // decoder reads three strings and then the boolean in argument order, so
                        // the two sides must change together.
                        buf.writeUtf(p.npcId());
                        buf.writeUtf(p.sessionId());
                        buf.writeUtf(p.text());
                        buf.writeBoolean(p.isFinal());
                    },
                    buf -> new VoiceStreamPartialPacket(
                            buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readBoolean())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
