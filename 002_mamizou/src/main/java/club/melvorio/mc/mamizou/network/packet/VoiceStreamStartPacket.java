/*
 * Opens a voice session: it ties a session id to an NPC id and a player UUID and declares the
 * audio sample rate and format, under mamizou:voice_stream_start.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 流式语音开始：本 sessionId 关联的 npc 与玩家，以及音频采样率和格式。
 */
public record VoiceStreamStartPacket(String npcId, UUID player, String sessionId,
                                     int sampleRate, String audioFormat)
        implements CustomPacketPayload {

    public static final Type<VoiceStreamStartPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "voice_stream_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceStreamStartPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeUtf(p.npcId());
                        // The UUID goes out as two longs, a fixed 16 bytes, between the npcId and
                        // sessionId strings.
                        buf.writeUUID(p.player());
                        buf.writeUtf(p.sessionId());
                        // The sample rate is sent as a VarInt, so 16000 or 48000 each take three
                        // bytes. The decoder reads it fourth, matching this position.
                        buf.writeVarInt(p.sampleRate());
                        buf.writeUtf(p.audioFormat());
                    },
                    buf -> new VoiceStreamStartPacket(
                            buf.readUtf(), buf.readUUID(), buf.readUtf(),
                            buf.readVarInt(), buf.readUtf())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
