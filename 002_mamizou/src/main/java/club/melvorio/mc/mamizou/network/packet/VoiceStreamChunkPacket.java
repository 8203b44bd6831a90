/*
 * Encodes one numbered piece of audio for a voice session as mamizou:voice_stream_chunk. The raw
 * bytes follow a VarInt length prefix so the decoder knows where the audio ends.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 语音流的音频块，按 sequence 编号，last 标记最后一块。
 */
public record VoiceStreamChunkPacket(String sessionId, int sequence, boolean last,
                                     byte[] audio) implements CustomPacketPayload {

    public static final Type<VoiceStreamChunkPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "voice_stream_chunk"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceStreamChunkPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUtf(p.sessionId());
                        buf.writeVarInt(p.sequence());
                        buf.writeBoolean(p.last());
                        // For example, a 2048-byte chunk writes the VarInt 2048, which takes two
                        // bytes, and then the 2048 raw bytes.
                        buf.writeVarInt(p.audio().length);
                        buf.writeBytes(p.audio());
                    },
                    buf -> {
                        String sid = buf.readUtf();
                        int seq = buf.readVarInt();
                        boolean last = buf.readBoolean();
                        int len = buf.readVarInt();
                        // A negative length, or one larger than the bytes left in the buffer, is
                        // rejected before the array is allocated. A corrupt prefix therefore
                        // throws instead of allocating an oversized array.
                        if (len < 0 || len > buf.readableBytes())
                            throw new IllegalArgumentException("Bad voice chunk length " + len);
                        byte[] audio = new byte[len];
                        buf.readBytes(audio);
                        return new VoiceStreamChunkPacket(sid, seq, last, audio);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
