package club.melvorio.mc.mamizou.util;

import net.minecraft.server.level.ServerPlayer;

/**
 * Helper for permission checks.
 */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    // Permission level 2 is the vanilla operator level.
    public static boolean isOp(ServerPlayer player) {
        // A null player is never treated as an operator.
        return player != null && player.hasPermissions(2);
    }
}
