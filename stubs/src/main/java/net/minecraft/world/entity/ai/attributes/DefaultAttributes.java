// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.DefaultAttributes: the attributes of each
// living entity type. EntityAttributeCreationEvent fills it; vanilla types get the plain mob attributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    /** As in the game, a modded living entity without registered attributes cannot be made. */
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s != null) return s;
        ResourceLocation id = EntityType.getKey(type);
        if (id != null && !"minecraft".equals(id.getNamespace())) {
            throw new IllegalStateException("No attributes registered for entity type " + id
                    + " (EntityAttributeCreationEvent.put was not called for it)");
        }
        return SUPPLIERS.computeIfAbsent(type, t -> Mob.createMobAttributes().build());
    }

    /** Host: EntityAttributeCreationEvent.put stores here. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
