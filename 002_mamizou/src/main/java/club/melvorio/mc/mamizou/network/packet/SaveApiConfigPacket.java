/*
 * Bundles fourteen settings under mamizou:save_api_config: five strings, two ints, five
 * volc-prefixed strings, a boolean and a final int, in component order. The writer and reader
 * lambdas encode them by position with no field tags. The component list, the write calls and the
 * constructor arguments therefore form one contract.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SaveApiConfigPacket(
        String provider,
        String baseUrl,
        String path,
        String model,
        String apiKey,
        int maxMessages,
        int maxChars,
        String volcAppId,
        String volcToken,
        String volcCluster,
        String volcWorkflow,
        String volcResultType,
        boolean volcShowUtterances,
        int volcRecvTimeout
) implements CustomPacketPayload {
    public static final Type<SaveApiConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "save_api_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SaveApiConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.provider());
                buf.writeUtf(pkt.baseUrl());
                buf.writeUtf(pkt.path());
                buf.writeUtf(pkt.model());
                buf.writeUtf(pkt.apiKey());
                // maxMessages and maxChars go out as VarInts, which take one byte for 0 to 127 and
                // up to five bytes for larger or negative values.
                buf.writeVarInt(pkt.maxMessages());
                buf.writeVarInt(pkt.maxChars());
                buf.writeUtf(pkt.volcAppId());
                buf.writeUtf(pkt.volcToken());
                buf.writeUtf(pkt.volcCluster());
                buf.writeUtf(pkt.volcWorkflow());
                buf.writeUtf(pkt.volcResultType());
                buf.writeBoolean(pkt.volcShowUtterances());
                buf.writeVarInt(pkt.volcRecvTimeout());
            },
            buf -> new SaveApiConfigPacket(
                    buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readBoolean(), buf.readVarInt()
            )
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
