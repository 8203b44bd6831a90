/*
 * Carries only a zoom level under the id hatate:sync_zoom_legacy and passes it to the same
 * ClientCameraState.applyState as SyncCameraStatePacket. Since the packet has no viewfinder flag,
 * a fixed value is sent with it. Unlike the other client-bound handlers here, this one neither
 * checks the distribution nor logs failures.
 */
package club.melvorio.mc.hatate.network.packet;

import java.lang.reflect.Method;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 已废弃：转交 ClientCameraState.applyState 处理。
 */
@Deprecated
public record SyncZoomPacket(int level) implements CustomPacketPayload {
    public static final Type<SyncZoomPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("hatate", "sync_zoom_legacy")
    );

    /**
     * Has a single VAR_INT field that is decoded straight into level.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncZoomPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SyncZoomPacket::level,
            SyncZoomPacket::new
    );

    @Override
    public Type<SyncZoomPacket> type() { return TYPE; }

    public static void handle(SyncZoomPacket packet, IPayloadContext context) {
        // The work is queued to the main thread, like the other handlers, before any reflection
        // runs.
        context.enqueueWork(() -> {
            // Any failure, such as a missing class or method or an error inside applyState, is
            // swallowed. Nothing is applied and nothing is logged.
            try {
                Class<?> clazz = Class.forName("club.melvorio.mc.hatate.client.ClientCameraState");
                Method m = clazz.getMethod("applyState", boolean.class, int.class);
                // viewfinder 未知，固定传 true。
                m.invoke(null, true, packet.level);
            } catch (Exception ignored) {
            }
        });
    }
}
