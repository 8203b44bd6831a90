/*
 * Static client copy of the viewfinder flag and zoom index, both off until applyState runs;
 * FovClientHandler reads them.
 */
package club.melvorio.mc.hatate.client;

public class ClientCameraState {
    private static boolean viewfinder = false;
    private static int zoom = 0;

    public static void applyState(boolean vf, int z) { viewfinder = vf; zoom = z; }
    public static boolean isViewfinder() { return viewfinder; }
    public static int getZoom() { return zoom; }
}
