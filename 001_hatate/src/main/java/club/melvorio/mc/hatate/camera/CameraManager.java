/*
 * Tracks each player's camera viewfinder mode and zoom index on the server, finds which region the
 * player is looking at, and turns a left-click into a photo. Right-clicks step the zoom and enter
 * or leave the viewfinder, and reset, resetZoom and handleRightClick push the result to the client
 * through syncState. A shot writes a metadata file, opens a postcard on the client, later sends
 * the postcard's question text, and may start AI commentary under a per-player, per-region
 * cooldown. A zoom reset after a shot is queued in pendingZoomReset and only carried out when
 * onClientAck arrives.
 */
package club.melvorio.mc.hatate.camera;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.config.HatateServerConfig;
import club.melvorio.mc.hatate.data.Region;
import club.melvorio.mc.hatate.network.packet.OpenPostcardPacket;
import club.melvorio.mc.hatate.network.packet.SyncCameraStatePacket;
import club.melvorio.mc.hatate.network.packet.UpdatePostcardQuestionPacket;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CameraManager {

    /**
     * Zoom index per player; 0 means x1, so the shown multiplier is the index plus one.
     */
    private final Map<UUID, Integer> zoomLevels = new ConcurrentHashMap<>();
    private final Set<UUID> viewfinderPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Per player, maps a lowercased region name to the millisecond time of the last commented
     * shot; read by canShootRegion and carried in and out through loadShotCooldowns and
     * snapshotShotCooldowns.
     */
    private final Map<UUID, Map<String, Long>> shotCooldowns = new ConcurrentHashMap<>();
    /**
     * Players whose zoom should go back to x1 once their client acknowledges the shot.
     */
    private final Set<UUID> pendingZoomReset = new ConcurrentSkipListSet<>();

    public boolean isInViewfinder(UUID player) { return viewfinderPlayers.contains(player); }
    public int getZoom(UUID player) { return zoomLevels.getOrDefault(player, 0); }

    public void reset(ServerPlayer sp) {
        UUID id = sp.getUUID();
        viewfinderPlayers.remove(id);
        zoomLevels.put(id, 0);
        pendingZoomReset.remove(id);
        syncState(sp);
    }

    /** 重置缩放：keepViewfinder=true 则保留取景状态只归零倍率；false 完全退出 */
    public void resetZoom(ServerPlayer sp, boolean keepViewfinder) {
        if (!keepViewfinder) {
            reset(sp);
        } else {
            zoomLevels.put(sp.getUUID(), 0);
            pendingZoomReset.remove(sp.getUUID());
            syncState(sp);
            // The x1 message is shown only while still in the viewfinder, so a player who has left
            // it sees nothing.
            if (isInViewfinder(sp.getUUID())) {
                sp.displayClientMessage(Component.literal("§dZoom x1"), true);
            }
        }
    }

    /**
     * The first click enters the viewfinder at x1, later clicks raise the zoom, and a click at the
     * top level leaves. With a configured count of 4 the indices go 0, 1, 2, 3 and the next click
     * exits; the message shows current + 2 because the new index is current + 1 and the display
     * adds one.
     */
    public void handleRightClick(ServerPlayer player) {
        UUID id = player.getUUID();
        int maxZoom = HatateServerConfig.CAMERA_ZOOM_LEVEL_COUNT.get();
        if (!isInViewfinder(id)) {
            viewfinderPlayers.add(id);
            zoomLevels.put(id, 0);
            player.displayClientMessage(Component.literal("§dZoom x1"), true);
        } else {
            int current = getZoom(id);
            if (current < maxZoom - 1) {
                zoomLevels.put(id, current + 1);
                player.displayClientMessage(Component.literal("§dZoom x" + (current + 2)), true);
            } else {
                viewfinderPlayers.remove(id);
                zoomLevels.put(id, 0);
            }
        }
        syncState(player);
    }

    /**
     * Called while the camera is held; refreshes the action-bar HUD with the region under the
     * player's gaze, and does nothing outside the viewfinder.
     */
    public void tickHoldingCamera(ServerPlayer player) {
        if (!isInViewfinder(player.getUUID())) return;
        RegionDetected rd = detectRegionAlongRay(player, HatateServerConfig.CAMERA_MAX_DETECT_DISTANCE.get());
        sendHud(player, rd);
    }

    private void sendHud(ServerPlayer player, RegionDetected rd) {
        if (!isInViewfinder(player.getUUID())) return; // 已退出取景, 不再发送
        // With no region the name is empty and the distance part is left out, so only REC and the
        // zoom are shown.
        String regionName = rd.region != null ? rd.region.getName() : "";
        StringBuilder sb = new StringBuilder("§4● §fREC §a").append(regionName);
        if (rd.region != null) sb.append(" §fDist§e").append(String.format(Locale.ROOT, "%.1f", rd.distance)).append("m");
        sb.append(" §d").append("x").append(getZoom(player.getUUID()) + 1);
        player.displayClientMessage(Component.literal(sb.toString()), true);
    }

    /**
     * Takes a shot only in the viewfinder. The shot id is the current millisecond time and ties
     * together the metadata file, the postcard and its later question update.
     */
    public void handleLeftClick(ServerPlayer player) {
        if (!isInViewfinder(player.getUUID())) return;
        RegionDetected rd = detectRegionAlongRay(player, HatateServerConfig.CAMERA_MAX_DETECT_DISTANCE.get());
        long shotId = System.currentTimeMillis();
        saveMeta(player, rd, shotId);
        Region region = rd.region;
        double dist = region != null ? rd.distance : -1.0;
        String fallbackQuestion = region != null ? region.getQuestion() : "";
        if (fallbackQuestion == null) fallbackQuestion = "";
        // Checked before recordShot below, so the cooldown compares against the previous commented
        // shot, not this one.
        boolean commentaryCooldown = region != null && !canShootRegion(player.getUUID(), region.getName());
        boolean aiConfigured = HatateMod.get().getAiManager().isConfigured();
        String initialQuestion = "这里是像素南开的一个角落……";
        // The postcard opens at once with the region's question, or the default text when there is
        // none.
        if (!fallbackQuestion.isBlank()) initialQuestion = fallbackQuestion;
        OpenPostcardPacket.send(player, shotId,
            region != null ? region.getName() : "",
            dist, initialQuestion);
        // The description is requested whenever a region was hit and AI is configured, whatever
        // the cooldown; the result arrives off the server thread, so sending is moved back with
        // server.execute. An empty reply or an error falls back to the region's question, then to
        // a placeholder.
        if (region != null && aiConfigured) {
            // Async AI description generation
            final String finalFallbackQuestion = fallbackQuestion;
            HatateMod.get().getAiManager().describeRegion(region, player)
                .whenComplete((desc, err) -> {
                    // Always push update even on error/empty
                    player.server.execute(() -> {
                        String finalDesc = desc != null && !desc.isBlank() ? desc.trim() : (!finalFallbackQuestion.isBlank() ? finalFallbackQuestion : "(no description)");
                        UpdatePostcardQuestionPacket.send(player, shotId, finalDesc);
                    });
                });
        } else {
            // If no region or AI disabled, still send the question the card opened with (the
            // region's own question, else the default text)
            final String finalDesc = initialQuestion;
            player.server.execute(() -> {
                UpdatePostcardQuestionPacket.send(player, shotId, finalDesc);
            });
        }
        // Commentary also needs CAMERA_AI_ENABLED and no active cooldown; only then is the shot
        // recorded, which starts a new cooldown window.
        if (region != null && aiConfigured && !commentaryCooldown && HatateServerConfig.CAMERA_AI_ENABLED.get()) {
            recordShot(player.getUUID(), region.getName());
            HatateMod.get().getAiManager().onCameraShot(player, region, rd.distance, "shot_" + shotId + ".meta");
        } else if (commentaryCooldown) {
            player.sendSystemMessage(Component.literal("§7" + "Commentary on cooldown; only screenshot generated"));
        }
        // The zoom is not reset here; it waits for onClientAck.
        if (HatateServerConfig.CAMERA_RESET_ZOOM_AFTER_SHOT.get()) {
            pendingZoomReset.add(player.getUUID());
        }
    }

    /**
     * remove returns false for a player with nothing queued, so an ack with no pending reset does
     * nothing. The viewfinder is kept and only the zoom goes back to 0.
     */
    public void onClientAck(ServerPlayer player) {
        if (pendingZoomReset.remove(player.getUUID())) {
            resetZoom(player, true);
        }
    }

    /**
     * Returns the nearest region in the player's dimension hit by the eye ray within maxDist.
     * Standing inside a region returns it at distance 0 and stops the search; with no hit, the
     * region is null and the distance is maxDist.
     */
    private RegionDetected detectRegionAlongRay(ServerPlayer player, double maxDist) {
        Vec3 origin = player.getEyePosition();
        Vec3 dir = player.getLookAngle().normalize();
        String dim = player.serverLevel().dimension().location().toString();
        // Starting above maxDist lets any hit rayAabb returns, which is at most maxDist, replace
        // it.
        Region bestRegion = null; double bestDist = maxDist + 1;
        for (Region r : HatateMod.get().getRegionManager().getAllRegions()) {
            if (!r.getDimension().equals(dim)) continue;
            // Max corners get +1 on each axis, so a region with min 0 and max 0 on an axis spans 0
            // to 1.
            AABB box = new AABB(r.getMinX(), r.getMinY(), r.getMinZ(), r.getMaxX() + 1, r.getMaxY() + 1, r.getMaxZ() + 1);
            if (box.contains(origin)) { bestRegion = r; bestDist = 0; break; }
            double t = rayAabb(origin, dir, box, maxDist);
            if (t >= 0 && t < bestDist) { bestDist = t; bestRegion = r; }
        }
        if (bestRegion == null) return new RegionDetected(null, maxDist);
        return new RegionDetected(bestRegion, bestDist);
    }

    /**
     * Slab test: narrows the range tmin to tmax on each axis to where the ray lies between that
     * axis's two planes, returning -1 once the range empties. For origin (0,0,0), direction
     * (1,0,0) and a box with x from 2 to 3 and y, z from -1 to 1, the x axis gives 2 to 3, y and z
     * are parallel and inside, so the result is 2.
     */
    private double rayAabb(Vec3 o, Vec3 d, AABB box, double maxDist) {
        double tmin = 0, tmax = maxDist;
        for (int axis = 0; axis < 3; axis++) {
            double origin = axis==0?o.x:axis==1?o.y:o.z;
            double dir = axis==0?d.x:axis==1?d.y:d.z;
            double min = axis==0?box.minX:axis==1?box.minY:box.minZ;
            double max = axis==0?box.maxX:axis==1?box.maxY:box.maxZ;
            // A near-zero component counts as parallel: the ray then misses unless the origin
            // already lies between that axis's planes.
            if (Math.abs(dir) < 1e-7) { if (origin < min || origin > max) return -1; }
            else {
                double inv = 1.0/dir;
                double t1 = (min-origin)*inv;
                double t2 = (max-origin)*inv;
                if (t1 > t2) { double tmp=t1;t1=t2;t2=tmp;}
                if (t1 > tmin) tmin = t1;
                if (t2 < tmax) tmax = t2;
                if (tmax < tmin) return -1;
            }
        }
        if (tmin < 0) tmin = tmax;
        if (tmin < 0 || tmin > maxDist) return -1;
        return tmin;
    }

    /**
     * Writes key=value lines for the shot; line breaks in the question become spaces so each value
     * stays on one line. CREATE_NEW will not overwrite an existing file, and any exception is
     * caught, so a failed write leaves the shot going on without metadata.
     */
    private void saveMeta(ServerPlayer player, RegionDetected rd, long shotId) {
        try {
            Path base = HatateMod.get().getDataManager().getBaseDir().resolve("camera_shots");
            Files.createDirectories(base);
            Path f = base.resolve("shot_" + shotId + ".meta");
            String content = "id=" + shotId + "\n" +
                    "player=" + player.getName().getString() + "\n" +
                    "region=" + (rd.region != null ? rd.region.getName() : "") + "\n" +
                    "question=" + (rd.region != null && rd.region.getQuestion() != null ? rd.region.getQuestion().replace("\n", " ") : "") + "\n" +
                    "distance=" + rd.distance + "\n" +
                    "time=" + new Date();
            Files.writeString(f, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (Exception ignored) {}
    }

    /**
     * A cooldown of 0 or less, or no earlier shot of that region, allows commentary. With a 30
     * second cooldown and the last shot 10000 ms ago, 10000 >= 30000 is false, so it is still on
     * cooldown.
     */
    public boolean canShootRegion(UUID player, String region) {
        long cdSec = HatateServerConfig.CAMERA_AI_COOLDOWN_SECONDS.get();
        if (cdSec <= 0) return true;
        Map<String, Long> inner = shotCooldowns.get(player);
        if (inner == null) return true;
        Long last = inner.get(region.toLowerCase());
        if (last == null) return true;
        return System.currentTimeMillis() - last >= cdSec * 1000L;
    }
    /**
     * Region names are lowercased here and in canShootRegion, so names differing only in case
     * share one cooldown.
     */
    public void recordShot(UUID player, String region) {
        shotCooldowns.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .put(region.toLowerCase(), System.currentTimeMillis());
    }
    /**
     * Replaces all cooldowns; each inner map is copied into a concurrent map, and null input
     * leaves none.
     */
    public void loadShotCooldowns(Map<UUID, Map<String, Long>> data) {
        shotCooldowns.clear();
        if (data != null) data.forEach((u,m)-> shotCooldowns.put(u, new ConcurrentHashMap<>(m)));
    }
    /**
     * Copies both levels, so the caller can read or change the result without touching live state.
     */
    public Map<UUID, Map<String, Long>> snapshotShotCooldowns() {
        Map<UUID, Map<String, Long>> copy = new HashMap<>();
        shotCooldowns.forEach((u,m)-> copy.put(u, new HashMap<>(m)));
        return copy;
    }

    /**
     * Sends the viewfinder flag and current zoom index to that player's client.
     */
    private void syncState(ServerPlayer sp) {
        SyncCameraStatePacket.send(sp, isInViewfinder(sp.getUUID()), getZoom(sp.getUUID()));
    }

    /**
     * region is null when nothing was hit, and distance is then maxDist.
     */
    private record RegionDetected(Region region, double distance) {}
}
