// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag (string values only, which is all the mods store).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    /** "" when missing or not a string. */
    public String getString(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof CompoundTag c && tags.equals(c.tags));
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
