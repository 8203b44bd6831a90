package club.melvorio.mc.mamizou;

import club.melvorio.mc.mamizou.client.MamizouClient;
import club.melvorio.mc.mamizou.network.NetworkHandler;
import club.melvorio.mc.mamizou.registry.ModEntities;
import club.melvorio.mc.mamizou.registry.ModItems;
import club.melvorio.mc.mamizou.task.runtime.TaskManager;
import club.melvorio.mc.mamizou.util.Log;
import club.melvorio.mc.mamizou.util.SideUtil;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Mamizou Mod - A NeoForge mod for Minecraft
 * <p>
 * This is the main mod class that handles initialization for both client and server sides.
 */
@Mod(MamizouMod.MOD_ID)
public final class MamizouMod {

    /**
     * Mod identifier
     */
    public static final String MOD_ID = "mamizou";

    /**
     * Mod constructor called by NeoForge during mod loading
     * Handles initialization for both client and server sides
     */
    public MamizouMod(IEventBus modBus) {
        Log.info("Initializing Mamizou mod on side: {}", SideUtil.getSideDescription());

        // Register mod items
        ModItems.register(modBus);

        // Register mod entities
        ModEntities.register(modBus);

        // Listen for payload registration
        modBus.addListener(NetworkHandler::registerPayloads);

        // Client-side only: Register client components
        SideUtil.runOnClient(() -> {
            // The renderer listener is added only when runOnClient runs this block.
            Log.info("Registering client-side components");

            // Register entity renderers
            modBus.addListener(MamizouClient::onRegisterRenderers);
            // Task log key: registered on the mod bus, polled each client tick
            modBus.addListener(MamizouClient::onRegisterKeyMappings);
            NeoForge.EVENT_BUS.addListener(MamizouClient::onClientTick);
        });
        // Initialize task manager
        try {
            // A failure while loading tasks is only logged. Construction still completes, so the
            // registrations above stay in effect.
            TaskManager.get().reload();
            Log.info("Task manager initialized successfully");
        } catch (Exception e) {
            Log.error("Failed to initialize task manager: {}", e.toString());
        }

        Log.info("Mamizou mod initialization completed on {}", SideUtil.getSideDescription());
    }
}
