/*
 * Payload carrying only a provider name, encoded as a single UTF string under the id
 * "mamizou:api_provider_sync".
 */
package club.melvorio.mc.mamizou.network.packet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ApiProviderSyncPacket(String providerName) implements CustomPacketPayload {

    public static final Type<ApiProviderSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "api_provider_sync"));

    /**
     * The encoder and decoder each handle just the one string, so any added field must be written
     * and read in the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApiProviderSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeUtf(p.providerName()),
                    buf -> new ApiProviderSyncPacket(buf.readUtf())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
