/*
 * Runs after each server-side player tick. It first lets the region manager process the player,
 * then ties camera state to holding the camera in the main hand. While the camera is held, the
 * camera manager ticks it. Once it is not held, any leftover viewfinder or nonzero zoom is reset,
 * so camera state ends as soon as the item leaves the main hand.
 */
package club.melvorio.mc.hatate.event;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.camera.CameraManager;
import club.melvorio.mc.hatate.item.CameraItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class PlayerTickEvents {
  private final HatateMod mod;

  public PlayerTickEvents(HatateMod mod) {
    this.mod = mod;
  }

  @SubscribeEvent
  public void onPlayerTick(PlayerTickEvent.Post e) {
    if (e.getEntity().level().isClientSide) return;
    if (e.getEntity() instanceof ServerPlayer sp) {
      mod.getRegionManager().handlePlayerTick(sp);
      boolean holdingCamera = isHoldingCamera(sp);
      CameraManager cm = mod.getCameraManager();
      if (holdingCamera) {
        cm.tickHoldingCamera(sp);
      } else {
        // 如本帧未拿相机但仍处于相机状态，则执行一次重置
        if (cm.isInViewfinder(sp.getUUID()) || cm.getZoom(sp.getUUID()) != 0) {
          cm.reset(sp);
        }
      }
    }
  }

  private boolean isHoldingCamera(ServerPlayer sp) {
    ItemStack main = sp.getMainHandItem();
    return main.getItem() instanceof CameraItem;
  }
}
