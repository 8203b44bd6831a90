// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries (only what the mods and the host call).
// ITEM: unknown minecraft ids are made on first lookup as plain Items; any other unknown id gives Items.AIR.
// ENTITY_TYPE: the host sets how unknown minecraft ids are made (setAutoCreate); default id minecraft:pig.
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final DefaultedMappedRegistry<Item> ITEM = new DefaultedMappedRegistry<>(Registries.ITEM,
            ResourceLocation.withDefaultNamespace("air"), () -> Items.AIR, id -> new Item(new Item.Properties()));
    public static final DefaultedMappedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedMappedRegistry<>(Registries.ENTITY_TYPE,
            ResourceLocation.withDefaultNamespace("pig"), null, null);

    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = Map.of(Registries.ITEM, ITEM, Registries.ENTITY_TYPE, ENTITY_TYPE);

    private BuiltInRegistries() {}

    /** Host-only: the built-in registry with that key (used by DeferredRegister). */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        Registry<?> r = BY_KEY.get(key);
        if (r == null) throw new IllegalArgumentException("No built-in registry " + key.location());
        return (Registry<T>) r;
    }
}
