// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.player.AttackEntityEvent: a player attacks
// an entity; cancelled, the attack does no damage.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class AttackEntityEvent extends PlayerEvent implements ICancellableEvent {
    public AttackEntityEvent(Player player, Entity target) {
        super(player);
    }
}
