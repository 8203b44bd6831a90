/*
 * Sends one region name from server to client as a UTF-8 string. The server calls send. On
 * arrival, handle queues work for the main thread and, only on a client distribution, passes the
 * name to ClientCameraState.setRegionHint. That method is found by reflection, so this class keeps
 * no compile-time link to client classes. A failed lookup or call is logged as a warning and then
 * dropped.
 */
package club.melvorio.mc.hatate.network.packet;

import club.melvorio.mc.hatate.HatateMod;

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
 * 使用简单字符串同步 区域提示 到客户端
 */
public record CameraRegionHintPacket(String regionName) implements CustomPacketPayload {
    /**
     * The id hatate:camera_region_hint is what tells this payload apart on the wire, so it must be
     * the same on both sides.
     */
    public static final Type<CameraRegionHintPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("hatate", "camera_region_hint"));

    /**
     * Has one field: the writer takes regionName and the reader passes the decoded string to the
     * canonical constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, CameraRegionHintPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            CameraRegionHintPacket::regionName,
            CameraRegionHintPacket::new
    );

    @Override
    public Type<CameraRegionHintPacket> type() {
        return TYPE;
    }

    public static void handle(CameraRegionHintPacket packet, IPayloadContext ctx) {
        // Handlers are called off the main thread, so the reflective call is queued to run on the
        // game thread.
        ctx.enqueueWork(() -> {
            // On a dedicated server the reflection is skipped entirely.
            if (FMLLoader.getDist() == Dist.CLIENT) {
                try {
                    var clazz = Class.forName("club.melvorio.mc.hatate.client.ClientCameraState");
                    var m = clazz.getMethod("setRegionHint", String.class);
                    // The null receiver means setRegionHint must be static. An instance method
                    // would make invoke throw, which is caught below.
                    m.invoke(null, packet.regionName);
                } catch (Exception e) {
                    HatateMod.getLogger().warn("Apply region hint failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Call this from the server thread with a connected player. A null name would fail in
     * STRING_UTF8 encoding.
     */
    public static void send(ServerPlayer player, String name) {
        player.connection.send(new CameraRegionHintPacket(name));
    }
}
