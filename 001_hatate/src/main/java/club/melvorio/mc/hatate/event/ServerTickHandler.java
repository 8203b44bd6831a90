/*
 * Counts server ticks and runs periodic work from that count. It auto-saves regions, player modes
 * and region cooldowns, and it cleans up the region manager's cooldown maps.
 */
package club.melvorio.mc.hatate.event;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.config.HatateServerConfig;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ServerTickHandler {
  private final HatateMod mod;
  private long ticks = 0L; private static final long SAVE_INTERVAL = 20L * 60 * 5; // every 5 minutes

  public ServerTickHandler(HatateMod mod) {
    this.mod = mod;
  }

  @SubscribeEvent
  public void onServerTick(ServerTickEvent.Post e) {
    ticks++;
    // At 20 ticks per second, SAVE_INTERVAL is 20 × 60 × 5 = 6000 ticks, so saves run at ticks
    // 6000, 12000 and so on.
    if (ticks % SAVE_INTERVAL == 0) {
      HatateMod.getLogger().info("[Hatate] Auto-save");
      mod.getDataManager().saveRegions(mod.getRegionManager().snapshotRegions());
      mod.getDataManager().savePlayerModes(mod.getPlayerModeManager().snapshot());
      mod.getDataManager().saveRegionCooldowns(mod.getRegionManager().snapshotCooldowns());
    }
    // Every ~10 minutes cleanup empty cooldown maps
    if (ticks % (20L * 60 * 10) == 0) {
      // The config value is in seconds and cleanup takes milliseconds, so 30 seconds becomes
      // 30000. This runs every 12000 ticks.
      long cdMillis = HatateServerConfig.REGION_ENTER_COOLDOWN_SECONDS.get() * 1000L;
      int cleaned = mod.getRegionManager().cleanup(cdMillis);
      if (cleaned > 0) HatateMod.getLogger().info("[Hatate] Cleaned empty cooldown maps: " + cleaned);
    }
  }
}
