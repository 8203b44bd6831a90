/*
 * Declares an empty public class in the client HUD package, with no fields or methods.
 */
package club.melvorio.mc.hatate.client.hud;

public class CameraHudOverlay {
}
