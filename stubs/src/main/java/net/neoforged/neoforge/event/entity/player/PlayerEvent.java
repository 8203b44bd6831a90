// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.player.PlayerEvent and the nested events the
// mods listen to.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() { return player; }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /** After death (or a return from the End) the player is a new object; getEntity() is the new one. */
    public static class Clone extends PlayerEvent {
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player original, boolean wasDeath) {
            super(newPlayer);
            this.wasDeath = wasDeath;
        }

        public boolean isWasDeath() { return wasDeath; }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        public ItemCraftedEvent(Player player, ItemStack crafting) {
            super(player);
        }
    }
}
