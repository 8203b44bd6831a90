// Stand-in for Minecraft 1.21.1's net.minecraft.core.DefaultedMappedRegistry: an unknown id gives the default value.
package net.minecraft.core;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Supplier<? extends T> defaultValue;

    /** defaultValue (may be null) gives the value registered under defaultKey the first time it is needed. */
    public DefaultedMappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey,
            Supplier<? extends T> defaultValue, Function<ResourceLocation, ? extends T> autoCreate) {
        super(key);
        this.defaultKey = defaultKey;
        this.defaultValue = defaultValue;
        setAutoCreate(autoCreate);
    }

    /**
     * The default entry is registered lazily from the supplier the first time it is needed, while
     * Minecraft registers it up front like any other entry.
     */
    private T defaultValue() {
        if (!containsKey(defaultKey) && defaultValue != null) {
            T v = defaultValue.get();
            if (v != null) register(defaultKey, v);
        }
        return super.get(defaultKey);
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        if (id == null || id.equals(defaultKey)) return defaultValue();
        T v = super.get(id);
        return v != null ? v : defaultValue();
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        defaultValue();
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public synchronized Holder.Reference<T> wrapAsHolder(T value) {
        defaultValue();
        return super.wrapAsHolder(value);
    }
}
