// Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry (only what the mods and the host call).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** The value registered under the id (null when none; a defaulted registry gives its default). */
    T get(ResourceLocation id);

    /** The id of a registered value (null when none; a defaulted registry gives its default id). */
    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    /** The registered value's holder; throws when the value is not registered. */
    Holder.Reference<T> wrapAsHolder(T value);

    /** Host-only: registers (or replaces) the value under the id. */
    Holder.Reference<T> register(ResourceLocation id, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }
}
