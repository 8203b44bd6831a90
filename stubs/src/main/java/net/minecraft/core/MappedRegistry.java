// Stand-in for Minecraft 1.21.1's net.minecraft.core.MappedRegistry: id <-> value maps. An id registered again
// replaces the old entry (the host restarts in one JVM). Ids in the minecraft namespace may be made on first lookup.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private Function<ResourceLocation, ? extends T> autoCreate;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Host-only: how an unknown id in the minecraft namespace is made on first lookup (null: never). */
    public synchronized void setAutoCreate(Function<ResourceLocation, ? extends T> autoCreate) {
        this.autoCreate = autoCreate;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> old = byId.get(id);
        if (old != null) byValue.remove(old.value());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> ref = byId.get(id);
        if (ref != null) return ref.value();
        if (autoCreate != null && ResourceLocation.DEFAULT_NAMESPACE.equals(id.getNamespace())) {
            T made = autoCreate.apply(id);
            if (made != null) {
                register(id, made);
                return made;
            }
        }
        return null;
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Holder.Reference<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Value not registered in " + key.location() + ": " + value);
        return ref;
    }
}
