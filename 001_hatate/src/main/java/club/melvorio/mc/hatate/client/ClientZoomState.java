/*
 * Static holder for a client zoom level, 0 until setZoom is called.
 */
package club.melvorio.mc.hatate.client;

public class ClientZoomState {
    private static int level = 0;

    public static int getZoom() { return level; }
    public static void setZoom(int l) { level = l; }
}
