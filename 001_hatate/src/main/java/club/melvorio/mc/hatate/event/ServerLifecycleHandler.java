/*
 * Loads persisted state into the managers once the server has started and writes it back when the
 * server stops. Startup reads regions, player modes, region cooldowns, camera shot cooldowns and
 * AI secrets from the data manager, then initializes the AI client. Stopping saves the same five
 * sets first and only then shuts the AI manager down.
 */
package club.melvorio.mc.hatate.event;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.ai.AISecrets;
import club.melvorio.mc.hatate.data.DataManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class ServerLifecycleHandler {
  private final HatateMod mod;

  public ServerLifecycleHandler(HatateMod mod) {
    this.mod = mod;
  }

  @SubscribeEvent
  public void onServerStarted(ServerStartedEvent e) {
    HatateMod.getLogger().info("[Hatate] Loading persisted data...");
    DataManager dm = mod.getDataManager();
    mod.getRegionManager().loadRegions(dm.loadRegions());
    mod.getPlayerModeManager().load(dm.loadPlayerModes());
    mod.getRegionManager().loadCooldowns(dm.loadRegionCooldowns());
    mod.getCameraManager().loadShotCooldowns(dm.loadCameraCooldowns());
    AISecrets secrets = dm.loadAISecrets();
    mod.setAiSecrets(secrets);
    // Only whether each key is blank is logged, as none or present, never the key text.
    HatateMod.getLogger().info("[Hatate] AI secrets loaded (OpenAI=" + (secrets.getOpenaiKey().isBlank()?"none":"present")
      + ", Coze=" + (secrets.getCozeToken().isBlank()?"none":"present") + ")");
    // Initialize AI client
    HatateMod.getLogger().info("[Hatate] Initializing AI client...");
    // A failure in AI client setup is caught and logged as a warning, so server startup carries on
    // and the data loaded above stays in place.
    try {
      mod.getAiManager().initializeClient();
    } catch (Exception ex) {
      HatateMod.getLogger().warn("[Hatate] Failed to initialize AI client: " + ex.getMessage());
    }
  }

  @SubscribeEvent
  public void onServerStopping(ServerStoppingEvent e) {
    HatateMod.getLogger().info("[Hatate] Saving data...");
    saveAll();
    // Shutdown comes after saveAll, so the snapshots are taken while every manager is still in its
    // running state.
    mod.getAiManager().shutdown();
  }

  private void saveAll() {
    DataManager dm = mod.getDataManager();
    dm.saveRegions(mod.getRegionManager().snapshotRegions());
    dm.savePlayerModes(mod.getPlayerModeManager().snapshot());
    dm.saveRegionCooldowns(mod.getRegionManager().snapshotCooldowns());
    dm.saveCameraCooldowns(mod.getCameraManager().snapshotShotCooldowns());
    dm.saveAISecrets(mod.getAiSecrets());
  }
}
