/*
 * Holds named regions, each built from two corner positions and a dimension, and tracks which
 * region each player is in; entering one calls the AI manager's onRegionEnter. Regions are keyed
 * by lowercased name, so lookups ignore case, while each Region keeps the name as typed. A player
 * sets both corners with setPos and then calls createRegion. handlePlayerTick skips players who
 * have not changed block, finds a region containing the new position, and compares it with the
 * remembered one. Entry events are throttled by per-player, per-region timestamps, which the load,
 * snapshot and cleanup methods maintain.
 */
package club.melvorio.mc.hatate.data;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.config.HatateServerConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class RegionManager {

    private final Map<String, Region> regions = new ConcurrentHashMap<>();
    private final Map<UUID, RegionSelection> selections = new ConcurrentHashMap<>();
    /**
     * The last block seen for each player, so a tick within the same block returns after one
     * lookup.
     */
    private final Map<UUID, BlockPos> lastBlockPos = new ConcurrentHashMap<>();
    /**
     * Holds the region name as the Region stores it; handlePlayerTick compares it ignoring case.
     */
    private final Map<UUID, String> currentRegion = new ConcurrentHashMap<>();

    // player -> regionName(lower) -> last enter timestamp (ms)
    private final Map<UUID, Map<String, Long>> enterCooldowns = new ConcurrentHashMap<>();

    public Collection<Region> getAllRegions() {
        // A read-only live view, not a copy: later additions and removals show through it.
        return Collections.unmodifiableCollection(regions.values());
    }

    public Region get(String name) {
        return regions.get(name.toLowerCase());
    }

    /**
     * Fails with a chat message if either corner is unset or the lowercased name already exists,
     * e.g. "Spawn" when "spawn" is present. The selection is not cleared afterwards.
     */
    public boolean createRegion(ServerPlayer player, String name) {
        RegionSelection sel = selections.get(player.getUUID());
        if (sel == null || !sel.isComplete()) {
            player.sendSystemMessage(Component.literal("§c未选择两个点 (pos1 / pos2)"));
            return false;
        }
        String key = name.toLowerCase();
        if (regions.containsKey(key)) {
            player.sendSystemMessage(Component.literal("§c区域已存在: " + name));
            return false;
        }
        Region region = new Region(name,
                player.serverLevel().dimension(),
                sel.getPos1(), sel.getPos2(),
                player.getGameProfile().getName());
        regions.put(key, region);
        player.sendSystemMessage(Component.literal("§a创建区域: " + name + " 体积=" + region.volume()));
        // A creator standing inside counts as entering right away, with no cooldown check. Since
        // currentRegion is set here, the next handlePlayerTick sees no change and does not fire
        // again.
        if (region.contains(player.serverLevel().dimension(), player.blockPosition())) {
            currentRegion.put(player.getUUID(), region.getName());
            recordEnter(player.getUUID(), region.getName());
            HatateMod.get().getAiManager().onRegionEnter(player, region);
        }
        return true;
    }

    public void setPos(ServerPlayer player, boolean first) {
        setPos(player, first, player.blockPosition());
    }

    public void setPos(ServerPlayer player, boolean first, BlockPos explicit) {
        // The selection is created on first use, so either corner can be set first.
        RegionSelection sel = selections.computeIfAbsent(player.getUUID(), u -> new RegionSelection());
        if (first) sel.setPos1(explicit);
        else sel.setPos2(explicit);
    }

    public RegionSelection getSelection(UUID pid) {
        return selections.get(pid);
    }

    public void loadRegions(Map<String, Region> loaded) {
        regions.clear();
        if (loaded != null) {
            // Keys are lowercased again so that a stored key such as "Spawn" is found by
            // get("spawn"). Keys that differ only in case collapse to one entry, and the one put
            // last wins.
            loaded.forEach((k, v) -> regions.put(k.toLowerCase(), v));
        }
        HatateMod.getLogger().info("[Hatate] Regions loaded: " + regions.size());
    }

    public Map<String, Region> snapshotRegions() {
        // A shallow copy: the map is new, but the Region objects are shared.
        return new HashMap<>(regions);
    }

    // 冷却加载/快照
    public void loadCooldowns(Map<UUID, Map<String, Long>> data) {
        enterCooldowns.clear();
        if (data != null) {
            // Loaded inner maps are wrapped in ConcurrentHashMap, the same type recordEnter
            // creates for new players.
            data.forEach((u, m) -> enterCooldowns.put(u, new ConcurrentHashMap<>(m)));
        }
        HatateMod.getLogger().info("[Hatate] Region cooldown entries: " + enterCooldowns.size());
    }

    public Map<UUID, Map<String, Long>> snapshotCooldowns() {
        Map<UUID, Map<String, Long>> copy = new HashMap<>();
        enterCooldowns.forEach((u, m) -> copy.put(u, new HashMap<>(m)));
        return copy;
    }

    public void handlePlayerTick(ServerPlayer player) {
        BlockPos now = player.blockPosition();
        BlockPos last = lastBlockPos.get(player.getUUID());
        if (last != null && last.equals(now)) return;
        lastBlockPos.put(player.getUUID(), now);

        ResourceKey<Level> dim = player.serverLevel().dimension();
        // The first match in ConcurrentHashMap iteration order wins, so which of several
        // overlapping regions is chosen is not specified.
        Region inside = findContaining(dim, now);
        String prev = currentRegion.get(player.getUUID());

        if (inside != null) {
            // When prev is null, equalsIgnoreCase returns false, so any region counts as new.
            // Moving within "Spawn" while prev is "Spawn" fires nothing.
            if (!inside.getName().equalsIgnoreCase(prev)) {
                // 进入新区域
                if (!isOnCooldown(player.getUUID(), inside.getName())) {
                    recordEnter(player.getUUID(), inside.getName());
                    currentRegion.put(player.getUUID(), inside.getName());
                    HatateMod.get().getAiManager().onRegionEnter(player, inside);
                } else {
                    // 冷却期内仅更新当前区域
                    currentRegion.put(player.getUUID(), inside.getName());
                }
            }
        } else if (prev != null) {
            // Leaving every region clears the current one, so coming back counts as a fresh entry,
            // subject to the cooldown.
            currentRegion.remove(player.getUUID());
        }
    }

    public Region findContaining(ResourceKey<Level> dim, BlockPos p) {
        for (Region r : regions.values()) {
            if (r.contains(dim, p)) return r;
        }
        return null;
    }

    public boolean isOnCooldown(UUID player, String regionName) {
        // When cooldowns are disabled in the config, this never reports a cooldown, but
        // recordEnter still stores timestamps.
        if (!HatateServerConfig.ENABLE_REGION_COOLDOWN.get()) return false;
        Map<String, Long> map = enterCooldowns.get(player);
        if (map == null) return false;
        Long last = map.get(regionName.toLowerCase());
        if (last == null) return false;
        // Multiplying by a long literal makes the product a long. With 30 seconds, cdMillis is
        // 30000: a re-entry 29999 ms after the last one is blocked, and one at 30000 ms is
        // allowed.
        long cdMillis = HatateServerConfig.REGION_ENTER_COOLDOWN_SECONDS.get() * 1000L;
        return System.currentTimeMillis() - last < cdMillis;
    }

    public void recordEnter(UUID player, String region) {
        enterCooldowns
                .computeIfAbsent(player, u -> new ConcurrentHashMap<>())
                .put(region.toLowerCase(), System.currentTimeMillis());
    }

    /**
     * Drops timestamps older than twice cdMillis, e.g. older than 60000 ms when cdMillis is 30000,
     * then removes players whose maps are left empty. The return value counts removed players, not
     * removed timestamps.
     */
    public int cleanup(long cdMillis) {
        long now = System.currentTimeMillis();
        int removed = 0;
        Iterator<Map.Entry<UUID, Map<String, Long>>> it = enterCooldowns.entrySet().iterator();
        while (it.hasNext()) {
            Map<String, Long> inner = it.next().getValue();
            // 清理过期超过 2 * 冷却的
            inner.entrySet().removeIf(e -> now - e.getValue() > cdMillis * 2);
            if (inner.isEmpty()) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }
}
