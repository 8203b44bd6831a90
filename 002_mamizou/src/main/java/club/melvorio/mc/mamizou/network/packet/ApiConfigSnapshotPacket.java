/*
 * Server-to-client snapshot of the AI provider and speech settings plus permission flags. Secrets
 * appear only as the hasApiKey and hasVolcToken booleans, never as values. The wire format is 16
 * fields in declaration order: four strings, two VarInts, four strings, a boolean, a VarInt and
 * four booleans. The read method rebuilds the record in that same order.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet: API provider options + non-secret config snapshot only.
 * Secret values are never included.
 */
public record ApiConfigSnapshotPacket(
        String provider,
        String baseUrl,
        String providerPath,
        String model,
        int maxMessages,
        int maxChars,
        String volcAppId,
        String volcCluster,
        String volcWorkflow,
        String volcResultType,
        boolean volcShowUtterances,
        int volcRecvTimeoutSec,
        boolean hasApiKey,
        boolean hasVolcToken,
        boolean secretsEditable,
        boolean configEditable
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ApiConfigSnapshotPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "api_config_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ApiConfigSnapshotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> write(buf, packet),
            buf -> read(buf)
    );

    /**
     * Strings are written as given, with no null defaulting as in AIResponsePacket; fields are
     * accessed directly in component order.
     */
    private static void write(RegistryFriendlyByteBuf buf, ApiConfigSnapshotPacket p) {
        buf.writeUtf(p.provider);
        buf.writeUtf(p.baseUrl);
        buf.writeUtf(p.providerPath);
        buf.writeUtf(p.model);
        buf.writeVarInt(p.maxMessages);
        buf.writeVarInt(p.maxChars);
        buf.writeUtf(p.volcAppId);
        buf.writeUtf(p.volcCluster);
        buf.writeUtf(p.volcWorkflow);
        buf.writeUtf(p.volcResultType);
        buf.writeBoolean(p.volcShowUtterances);
        buf.writeVarInt(p.volcRecvTimeoutSec);
        buf.writeBoolean(p.hasApiKey);
        buf.writeBoolean(p.hasVolcToken);
        buf.writeBoolean(p.secretsEditable);
        buf.writeBoolean(p.configEditable);
    }

    /**
     * Java evaluates constructor arguments left to right, so the argument order here is the read
     * order. Adding, removing or reordering a component means changing the write method in the
     * same position.
     */
    private static ApiConfigSnapshotPacket read(RegistryFriendlyByteBuf buf) {
        return new ApiConfigSnapshotPacket(
                buf.readUtf(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
