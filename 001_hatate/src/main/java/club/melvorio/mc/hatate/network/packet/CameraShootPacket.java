/*
 * Carries an empty client-to-server signal that fires the camera shutter. The packet has no
 * fields, so only its type id crosses the wire. The server queues main-thread work that passes the
 * sending player to the camera manager's handleLeftClick.
 */
package club.melvorio.mc.hatate.network.packet;

import club.melvorio.mc.hatate.HatateMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server：触发相机快门逻辑
 */
@SuppressWarnings("unused")
public record CameraShootPacket() implements CustomPacketPayload {

    public static final Type<CameraShootPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("hatate", "camera_shoot")
    );

    /**
     * The encoder writes no bytes and the decoder builds a fresh empty record. Adding a field
     * would need both lambdas and the protocol version to change.
     */
    public static final StreamCodec<FriendlyByteBuf, CameraShootPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {},
            buf -> new CameraShootPacket()
    );

    @Override
    public Type<CameraShootPacket> type() {
        return TYPE;
    }

    public static void handle(CameraShootPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // ctx.player() is the sender. If it is not a ServerPlayer, the packet is ignored
            // quietly.
            Player player = ctx.player();
            if (player instanceof ServerPlayer sp) {
                HatateMod.get().getCameraManager().handleLeftClick(sp);
            }
        });
    }
}
