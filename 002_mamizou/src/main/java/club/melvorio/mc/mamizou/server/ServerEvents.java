package club.melvorio.mc.mamizou.server;

import club.melvorio.mc.mamizou.network.packet.ApiProviderSyncPacket;
import club.melvorio.mc.mamizou.server.network.ServerNetworkHandler;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.task.runtime.TaskManager;
import club.melvorio.mc.mamizou.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handle server-side game events for the Mamizou mod.
 * 
 * This class is responsible for listening to various game events
 * and performing actions related to the AI NPC system, such as
 * updating task progress or sending NPC definitions to clients.
 */
@EventBusSubscriber(modid = "mamizou")
public final class ServerEvents {
    private ServerEvents() {}

    /** Track last inventory scan tick per player to debounce frequent pickups. */
    private static final Map<UUID, Long> LAST_INVENTORY_SCAN_TICK = new HashMap<>();
    /**
     * Window in game ticks; at the usual 20 ticks per second, 5 ticks is a quarter of a second.
     */
    private static final long INVENTORY_SCAN_DEBOUNCE = 5L; // in game ticks
    /** Handle server starting event - initialize server-side components. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        Log.info("Mamizou mod server starting - initializing server-side components");
        try {
            // 初始化任务管理器并加载任务
            TaskManager.get().reload();
            Log.info("Mamizou mod server startup completed successfully");
        } catch (Exception e) {
            Log.error("Error during Mamizou mod server startup: {}", e.toString());
        }
    }
    
    /** Handle server stopping event. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        Log.info("Mamizou mod server stopping - cleaning up server-side components");
        // Game time starts again in the next world, so ticks recorded in this one must not debounce it.
        LAST_INVENTORY_SCAN_TICK.clear();
    }

    /** On login, push all NPC definitions and the API provider to the connecting client. */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players get definitions; a send failure is logged for that player and
        // login continues.
        if (event.getEntity() instanceof ServerPlayer sp) {
            try {
                ServerNetworkHandler.sendAllNpcDefs(sp);
                PacketDistributor.sendToPlayer(sp, new ApiProviderSyncPacket(ApiConfigStorage.load().provider.name()));
            } catch (Exception e) {
                Log.error("Failed to send NPC definitions to {}: {}", sp.getGameProfile().getName(), e.toString());
            }
        }
    }


    /** Handle entity kill events to update task progress. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            // Some damage sources carry no entity; the null check covers a missing source as well.
            if (event.getSource() == null) return;
            
            Entity killer = event.getSource().getEntity();
            // 检查击杀者是否为玩家
            if (killer instanceof ServerPlayer sp && !event.getEntity().level().isClientSide()) {
                // 更新任务管理器的击杀计数
                TaskManager.get().onEntityKilled(sp, event.getEntity().getType());
            }
        } catch (Exception e) {
            Log.error("Error in onLivingDeath event: {}", e.toString());
        }
    }

    /** Handle crafting events to update collection task progress. */
    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        try {
            // Crafting triggers a full inventory rescan every time, without the pickup debounce.
            if (event.getEntity() instanceof ServerPlayer sp && !sp.level().isClientSide()) {
                // 玩家合成了新物品，更新任务进度
                TaskManager.get().onInventoryChange(sp);
            }
        } catch (Exception e) {
            Log.error("Error in onItemCrafted event: {}", e.toString());
        }
    }

    /** Debounce inventory scans when player picks up items frequently. */
    @SubscribeEvent
    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        try {
            // Only care about players
            if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
            if (sp.level().isClientSide()) return;

            long now = sp.level().getGameTime();
            UUID id = sp.getUUID();
            // The default makes the first pickup always scan, even at game time 0: 0 - (-6) = 6 >=
            // 5.
            long last = LAST_INVENTORY_SCAN_TICK.getOrDefault(id, -INVENTORY_SCAN_DEBOUNCE - 1);
            // A scan at tick 100 skips pickups at ticks 101 to 104; tick 105 scans again. A
            // skipped pickup is not scanned later; only the next pickup or craft scans.
            if ((now - last) < INVENTORY_SCAN_DEBOUNCE) return; // 避免过于频繁的库存扫描以提高性能
            // Recorded before scanning, so a scan that throws still starts a new debounce window.
            LAST_INVENTORY_SCAN_TICK.put(id, now);

            TaskManager.get().onInventoryChange(sp);
        } catch (Exception e) {
            Log.error("Error in onItemPickup event: {}", e.toString());
        }
    }
}
