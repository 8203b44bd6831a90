/*
 * Pushes the server's camera state to one client: whether the viewfinder is active and the current
 * zoom step. The server calls send. On a client distribution, handle queues main-thread work that
 * calls the static ClientCameraState.applyState through reflection. Each packet carries both
 * values, so the client sets them together and never gets half an update. A failed lookup or call
 * becomes a warning log line.
 */
package club.melvorio.mc.hatate.network.packet;

import club.melvorio.mc.hatate.HatateMod;

import java.lang.reflect.Method;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务器向客户端同步相机状态。
 * <p>
 * 字段：viewfinder（是否处于取景）, zoom（当前缩放档）。
 */
@SuppressWarnings("unused")
public record SyncCameraStatePacket(boolean viewfinder, int zoom) implements CustomPacketPayload {

    public static final Type<SyncCameraStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("hatate", "sync_camera_state")
    );

    /**
     * BOOL takes one byte and VAR_INT zoom takes one byte for values 0 to 127. The reader must
     * keep this order, since the constructor takes viewfinder and then zoom.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncCameraStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SyncCameraStatePacket::viewfinder,
            ByteBufCodecs.VAR_INT, SyncCameraStatePacket::zoom,
            SyncCameraStatePacket::new
    );

    @Override
    public Type<SyncCameraStatePacket> type() {
        return TYPE;
    }

    public static void handle(SyncCameraStatePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // On a dedicated server nothing is applied and no reflection is tried.
            if (FMLLoader.getDist() == Dist.CLIENT) {
                try {
                    Class<?> clazz = Class.forName("club.melvorio.mc.hatate.client.ClientCameraState");
                    // applyState must be public and static and take a primitive boolean and int.
                    // Otherwise the lookup or the null-receiver invoke throws, and the warning
                    // below is logged.
                    Method m = clazz.getMethod("applyState", boolean.class, int.class);
                    m.invoke(null, packet.viewfinder, packet.zoom);
                } catch (Exception e) {
                    HatateMod.getLogger().warn("Apply camera state failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the pair as given. The zoom value is not range-checked here.
     */
    public static void send(ServerPlayer player, boolean viewfinder, int zoom) {
        player.connection.send(new SyncCameraStatePacket(viewfinder, zoom));
    }
}
