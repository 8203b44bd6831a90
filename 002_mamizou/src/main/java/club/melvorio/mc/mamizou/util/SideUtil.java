package club.melvorio.mc.mamizou.util;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Utility class for side-specific operations and checks.
 */
public final class SideUtil {
    private SideUtil() {
    }

    /**
     * Check if this is a physical client.
     */
    public static boolean isPhysicalClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    /**
     * Check if this is a dedicated server.
     */
    public static boolean isDedicatedServer() {
        return FMLEnvironment.dist == Dist.DEDICATED_SERVER;
    }

    /**
     * Execute code only on the physical client, logging any exception.
     */
    public static void runOnClient(Runnable clientCode) {
        // On a dedicated server the runnable is never run.
        if (SideUtil.isPhysicalClient()) {
            // Only Exception is caught and logged by its toString; Errors still propagate to the
            // caller.
            try {
                clientCode.run();
            } catch (Exception e) {
                Log.error("Error executing client-side code: {}", e.toString());
            }
        }
    }

    /**
     * True on a dedicated server or on a physical client (which may host an integrated server).
     */
    public static boolean isLogicalServer() {
        return isDedicatedServer() || isPhysicalClient();
    }

    /**
     * Execute server-side code, logging any exception. No side check is made.
     */
    public static void runOnServer(Runnable serverCode) {
        // Runs unconditionally on whatever thread and side calls it; the catch only keeps a
        // failing task from reaching the caller.
        try {
            serverCode.run();
        } catch (Exception e) {
            Log.error("Error executing server-side code: {}", e.toString());
        }
    }

    /**
     * Get a human-readable description of the current side.
     */
    public static String getSideDescription() {
        if (isPhysicalClient()) {
            return "Client";
        } else if (isDedicatedServer()) {
            return "Dedicated Server";
        } else {
            // Reached only when the dist is neither CLIENT nor DEDICATED_SERVER.
            return "Unknown Side";
        }
    }
}
