/*
 * Empty request under mamizou:request_api_config; all of its meaning lies in its type id.
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestApiConfigPacket() implements CustomPacketPayload {
    public static final Type<RequestApiConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "request_api_config")
    );

    /**
     * The writer adds no bytes and the reader consumes none, so each decoded instance is a new
     * record with no components, equal to any other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestApiConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {},
            buf -> new RequestApiConfigPacket()
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
