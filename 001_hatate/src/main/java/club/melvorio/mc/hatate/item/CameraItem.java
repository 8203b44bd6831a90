/*
 * Makes using the camera item drive the shared camera manager. On the logical server, if the user
 * is a ServerPlayer, use passes it to handleRightClick. On the client, use only reports the
 * result, and both sides return success for the held stack.
 */
package club.melvorio.mc.hatate.item;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.camera.CameraManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CameraItem extends Item {

    public CameraItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // use runs on both sides, so the isClientSide check makes the manager see each right click
        // once, on the server, and only for a real ServerPlayer.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            CameraManager cm = HatateMod.get().getCameraManager();
            cm.handleRightClick(sp);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server. The stack in the hand is handed back unchanged.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
