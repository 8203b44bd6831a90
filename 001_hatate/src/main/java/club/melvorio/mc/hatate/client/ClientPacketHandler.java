/*
 * Writes a zoom level received from the server into ClientZoomState, which is kept apart from
 * ClientCameraState.
 */
package club.melvorio.mc.hatate.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {
    public static void handleSyncZoom(int level) {
        ClientZoomState.setZoom(level);
    }
}
