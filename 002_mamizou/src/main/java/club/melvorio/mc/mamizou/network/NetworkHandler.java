/*
 * Registers every mamizou payload on a single registrar versioned with PROTOCOL_VERSION and splits
 * the work by physical distribution. A client distribution registers the client channels plus the
 * server inbound handlers; any other distribution registers the server's full channel set.
 */
package club.melvorio.mc.mamizou.network;

import club.melvorio.mc.mamizou.client.network.ClientNetworkHandler;
import club.melvorio.mc.mamizou.server.network.ServerNetworkHandler;
import club.melvorio.mc.mamizou.util.Log;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network 模块 - 纯路由层
 */
public final class NetworkHandler {

    /**
     * Passed to versioned(), so both ends must carry the same string; change it whenever any
     * packet's wire layout changes.
     */
    public static final String PROTOCOL_VERSION = "5";

    private NetworkHandler() {}

    public static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar("mamizou").versioned(PROTOCOL_VERSION);
        final boolean isClient = FMLEnvironment.dist.isClient();
        final boolean isDedicated = FMLEnvironment.dist.isDedicatedServer();
        Log.info("Registering network (protocol v{}) dist={} dedicated={}", PROTOCOL_VERSION, FMLEnvironment.dist, isDedicated);

        // A client distribution also runs the integrated server, so it needs the server inbound
        // handlers as well as its own.
        if (isClient) {
            ClientNetworkHandler.registerAllChannels(registrar);
            ServerNetworkHandler.registerServerInboundHandlers(registrar);
        } else {
            ServerNetworkHandler.registerAllChannels(registrar);
        }

        Log.info("Network registration complete (v{})", PROTOCOL_VERSION);
    }
}
