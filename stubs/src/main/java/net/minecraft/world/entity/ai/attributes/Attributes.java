// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.Attributes (only the four the mods use).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = make("attribute.name.generic.max_health", 20.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("attribute.name.generic.movement_speed", 0.7D);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("attribute.name.generic.attack_damage", 2.0D);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = make("attribute.name.generic.knockback_resistance", 0.0D);

    private static Holder<Attribute> make(String id, double def) {
        // These are unregistered direct holders, unlike Minecraft, where attributes are registry
        // entries.
        return Holder.direct(new Attribute(id, def));
    }
}
