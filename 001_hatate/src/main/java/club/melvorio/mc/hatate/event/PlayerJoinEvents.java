/*
 * Makes sure players own a camera. One is given at login if missing, and again after a death
 * respawn when keepInventory is off, since the old inventory was not carried over. Login also
 * tells the AI manager about the join.
 */
package club.melvorio.mc.hatate.event;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerJoinEvents {
  private final HatateMod mod;

  public PlayerJoinEvents(HatateMod mod) {
    this.mod = mod;
  }

  @SubscribeEvent
  public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
    if (e.getEntity() instanceof ServerPlayer sp) {
      giveCameraIfMissing(sp);
      mod.getAiManager().onPlayerJoin(sp);
    }
  }

  @SubscribeEvent
  public void onClone(PlayerEvent.Clone e) {
    if (e.getEntity() instanceof ServerPlayer sp) {
      // Clone also fires for non-death copies such as leaving the End, and only deaths go on to
      // the camera check.
      if (!e.isWasDeath()) return;
      boolean keep = sp.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
      if (!keep) {
        giveCameraIfMissing(sp);
      }
    }
  }

  private void giveCameraIfMissing(ServerPlayer sp) {
    // Only the main item list is scanned, so a camera in the offhand or armour slots does not
    // count as owned.
    boolean has = sp.getInventory().items.stream().anyMatch(s -> s.is(ModItems.CAMERA.get()));
    if (!has) {
      sp.getInventory().add(new ItemStack(ModItems.CAMERA.get()));
      sp.displayClientMessage(Component.literal("§a已发放相机"), true);
    }
  }
}
