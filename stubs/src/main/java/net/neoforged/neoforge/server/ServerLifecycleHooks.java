// Stand-in for NeoForge 21.1's net.neoforged.neoforge.server.ServerLifecycleHooks (the current server; null when
// there is none).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Host only: set when the server is about to start, null again once it stopped. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
