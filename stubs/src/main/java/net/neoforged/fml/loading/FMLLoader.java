// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader (only getDist).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLLoader {
    private FMLLoader() {}

    public static Dist getDist() {
        return FMLEnvironment.dist;
    }
}
