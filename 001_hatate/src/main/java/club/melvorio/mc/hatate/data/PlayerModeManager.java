/*
 * Keeps each player's public flag in memory by UUID. A player who was never set falls back to the
 * server config's DEFAULT_PUBLIC_MODE. load replaces the whole map and snapshot returns a copy of
 * it.
 */
package club.melvorio.mc.hatate.data;

import club.melvorio.mc.hatate.config.HatateServerConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerModeManager {
    private final Map<UUID, Boolean> modes = new ConcurrentHashMap<>();

    public boolean isPublic(UUID uuid) {
        return modes.getOrDefault(uuid, HatateServerConfig.DEFAULT_PUBLIC_MODE.get());
    }

    public void setPublic(UUID uuid, boolean value) {
        modes.put(uuid, value);
    }

    public boolean toggle(UUID uuid) {
        // This reads the effective value, config default included, and then stores its inverse as
        // an explicit entry.
        boolean newVal = !isPublic(uuid);
        modes.put(uuid, newVal);
        return newVal;
    }

    public Map<UUID, Boolean> snapshot() {
        return new ConcurrentHashMap<>(modes);
    }

    public void load(Map<UUID, Boolean> loaded) {
        modes.clear();
        if (loaded != null) modes.putAll(loaded);
    }
}
