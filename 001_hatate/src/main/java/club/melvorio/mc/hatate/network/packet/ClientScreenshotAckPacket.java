/*
 * Carries an empty client-to-server acknowledgement tied to a screenshot step. Decoding always
 * yields the same shared instance. Handling queues main-thread work that hands the sending player
 * to onClientAck on the camera manager. The packet holds no id, so the manager can tell acks apart
 * only by which player sent them.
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
 * Client → Server
 * 发送回包：截图 Ack。
 */
@SuppressWarnings("unused")
public record ClientScreenshotAckPacket() implements CustomPacketPayload {

    public static final Type<ClientScreenshotAckPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("hatate", "client_screenshot_ack")
    );

    /**
     * unit writes nothing and returns this one instance when decoding. On encode it checks that
     * the value equals this instance, which holds for any instance of a record with no fields.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientScreenshotAckPacket> STREAM_CODEC = StreamCodec.unit(new ClientScreenshotAckPacket());

    @Override
    public Type<ClientScreenshotAckPacket> type() {
        return TYPE;
    }

    public static void handle(ClientScreenshotAckPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The sender comes from the context, not the payload. If it is not a ServerPlayer, the
            // ack is dropped.
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                HatateMod.get().getCameraManager().onClientAck(serverPlayer);
            }
        });
    }
}
