/*
 * Sends a server-side left click made with the camera in the main hand to the camera manager's
 * left-click handling. This covers clicks on a block and on an entity, and each handler first
 * skips the client side and requires a server player.
 */
package club.melvorio.mc.hatate.event;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.item.CameraItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class CameraEvents {
    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        ItemStack stack = e.getEntity().getMainHandItem();
        if (stack.getItem() instanceof CameraItem && !e.getLevel().isClientSide && e.getEntity() instanceof ServerPlayer sp) {
            HatateMod.get().getCameraManager().handleLeftClick(sp);
            // Cancelling stops the block left-click from going on as normal block interaction, so
            // a camera click does not also act on the block.
            e.setCanceled(true);
        }
    }
    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent e) {
        ItemStack stack = e.getEntity().getMainHandItem();
        if (stack.getItem() instanceof CameraItem && !e.getEntity().level().isClientSide && e.getEntity() instanceof ServerPlayer sp) {
            HatateMod.get().getCameraManager().handleLeftClick(sp);
        }
    }
}
