// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSource (only what the mods and the host use).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;

    /** The host makes sources directly: the entity that caused the damage, or null. */
    public DamageSource(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
