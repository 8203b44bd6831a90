/*
 * Client-side event hooks for the camera: narrows the field of view by zoom level while the
 * viewfinder is on, and forwards left-clicks on air with a camera in the main hand to the server
 * as a shot packet. Both read ClientCameraState, so they act on the last state the client was
 * given.
 */
package club.melvorio.mc.hatate.client;

import club.melvorio.mc.hatate.item.CameraItem;
import club.melvorio.mc.hatate.network.packet.CameraShootPacket;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "hatate", value = Dist.CLIENT)
public class FovClientHandler {

    @SubscribeEvent
    public static void onFovCompute(ViewportEvent.ComputeFov e) {
        // Zoom 1, 2 and 3 scale the FOV to 75%, 50% and 30%; with a base of 70 and zoom 2 the
        // result is 35. Zoom 0 returns early and any higher level uses a factor of 1.0.
        if (!ClientCameraState.isViewfinder()) return;
        int z = ClientCameraState.getZoom();
        if (z <= 0) return;
        double base = e.getFOV();
        double factor = switch (z) {
            case 1 -> 0.75;
            case 2 -> 0.50;
            case 3 -> 0.30;
            default -> 1.0;
        };
        e.setFOV(base * factor);
    }

    /** Left-clicking the air fires only on the client, so the shutter goes to the server as a packet. */
    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty e) {
        if (ClientCameraState.isViewfinder() && e.getEntity().getMainHandItem().getItem() instanceof CameraItem) {
            PacketDistributor.sendToServer(new CameraShootPacket());
        }
    }
}
