/*
 * Makes the GETA item a region selector for players with permission level 2 or higher. On the
 * server, left-clicking a block stores it as pos1 and right-clicking stores it as pos2 through the
 * region manager. Each click is confirmed in chat with the block's coordinates.
 */
package club.melvorio.mc.hatate.event;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class RegionSelectEvents {
    private boolean isSelector(ItemStack stack) {
        // A null or empty stack is rejected before is() is called, so the check works for any
        // main-hand value.
        return stack != null && !stack.isEmpty() && stack.is(ModItems.GETA.get());
    }
    private boolean hasPermission(ServerPlayer p) {
        return p.hasPermissions(2);
    }
    @SubscribeEvent
    public void onLeftClick(PlayerInteractEvent.LeftClickBlock e) {
        if (e.getLevel().isClientSide) return;
        if (e.getEntity() instanceof ServerPlayer sp) {
            if (!isSelector(sp.getMainHandItem())) return;
            if (!hasPermission(sp)) return;
            // The boolean picks the corner: true for pos1 here, false for pos2 in the right-click
            // handler.
            HatateMod.get().getRegionManager().setPos(sp, true, e.getPos());
            sp.sendSystemMessage(Component.literal("§a[木屐] 已设置 pos1 ("+e.getPos().toShortString()+")"));
            // Cancelling keeps the selection click from also going through as normal block
            // interaction.
            e.setCanceled(true);
        }
    }
    @SubscribeEvent
    public void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        if (e.getLevel().isClientSide) return;
        if (e.getEntity() instanceof ServerPlayer sp) {
            if (!isSelector(sp.getMainHandItem())) return;
            if (!hasPermission(sp)) return;
            HatateMod.get().getRegionManager().setPos(sp, false, e.getPos());
            sp.sendSystemMessage(Component.literal("§a[木屐] 已设置 pos2 ("+e.getPos().toShortString()+")"));
            e.setCanceled(true);
        }
    }
}
