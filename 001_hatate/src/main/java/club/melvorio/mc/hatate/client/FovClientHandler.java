package club.melvorio.mc.hatate.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "hatate", value = Dist.CLIENT)
public class FovClientHandler {

    @SubscribeEvent
    public static void onFovCompute(ViewportEvent.ComputeFov e) {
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
}
