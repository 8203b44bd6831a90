// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 the hotbar),
// the off hand and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selected;

    public ItemStack getSelected() { return items.get(selected); }

    /**
     * Puts the stack in: first onto stacks of the same item with room (selected slot, off hand, then the main
     * slots in order), then into empty main slots. The given stack shrinks by what went in; true if any did.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        int[] order = new int[37];
        order[0] = selected;
        order[1] = SLOT_OFFHAND;
        for (int i = 0, k = 2; i < 36; i++) if (i != selected) order[k++] = i;
        for (int slot : order) {
            ItemStack s = get(slot);
            if (!s.isEmpty() && s.getItem() == stack.getItem() && s.getCount() < s.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                stack.shrink(n);
                if (stack.isEmpty()) return true;
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, new ItemStack(stack.getItem(), n));
                stack.shrink(n);
            }
        }
        return stack.getCount() < before;
    }

    private ItemStack get(int slot) { return slot == SLOT_OFFHAND ? offhand.get(0) : items.get(slot); }
}
