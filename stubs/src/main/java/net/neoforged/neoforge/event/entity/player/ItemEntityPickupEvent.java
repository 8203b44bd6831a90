// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent (there are no
// item entities on the host: the event carries the stack picked up).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    protected ItemEntityPickupEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    /** After the items went into the inventory. */
    public static class Post extends ItemEntityPickupEvent {
        public Post(Player player, ItemStack originalStack) {
            super(player);
        }
    }
}
