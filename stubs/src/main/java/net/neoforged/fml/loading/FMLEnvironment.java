// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: the host is always a physical client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
