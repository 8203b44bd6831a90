/*
 * Draws a living entity into a GUI at a given point and scale, turned toward a mouse offset.
 * render first tries manualRender, which poses the entity, draws it through the entity render
 * dispatcher and restores its rotations. Only when that throws does render fall back to an
 * InventoryScreen method found by reflection. The reflective lookup runs at most once, and one
 * shared flag limits logging to the first failure of either path.
 */
package club.melvorio.mc.mamizou.client.gui.components;

import club.melvorio.mc.mamizou.util.Log;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Hybrid preview renderer:
 * 1. Attempts manual rendering (our own layout math + EntityRenderDispatcher.render)
 * 2. If that throws, falls back to an InventoryScreen entity render method found by reflection
 *    (the lookup is done only once).
 */
public final class RenderEntityPreview {
    private RenderEntityPreview() {}

    /**
     * Set once by ensureResolved; null when no declared method of that shape exists.
     */
    private static Method tenArgMethod;      // ten-parameter variant
    private static Method sevenArgMethod;    // seven-parameter variant
    private static Method sevenArgMethodAlt; // second seven-parameter match
    /**
     * Marks the lookup as done, so it is never repeated even when it found nothing.
     */
    private static boolean attempted = false;
    /**
     * Shared by both paths: after the first logged failure, later failures of either path are
     * silent.
     */
    private static boolean loggedFail = false;

    public static void render(GuiGraphics gfx, int centerX, int bottomY, int scale, int rawOffsetX, int rawOffsetY,
                              float yawOffsetDeg, float pitchOffsetDeg, LivingEntity entity) {
        if (entity == null) return;
        // First try manual path (doesn't depend on private APIs). If its render throws, we'll still attempt reflection.
        if (manualRender(gfx, centerX, bottomY, scale, rawOffsetX, rawOffsetY, yawOffsetDeg, pitchOffsetDeg, entity)) {
            return;
        }
        // Fallback: reflective vanilla method
        reflectiveRender(gfx, centerX, bottomY, scale, rawOffsetX, rawOffsetY, yawOffsetDeg, pitchOffsetDeg, entity);
    }

    private static boolean manualRender(GuiGraphics gfx, int centerX, int bottomY, int scale, int rawOffsetX, int rawOffsetY,
                                        float extraYawDeg, float extraPitchDeg, LivingEntity entity) {
        try {
            Minecraft mc = Minecraft.getInstance();
            EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
            // Vanilla-style angle calc
            float yawFactor = (float) Math.atan(rawOffsetX / 40f);
            float pitchFactor = (float) Math.atan(rawOffsetY / 40f);
            // Store old values so the temporary rotation can be restored afterwards
            float prevBodyYaw = entity.yBodyRot;
            float prevBodyYawO = entity.yBodyRotO;
            float prevYaw = entity.getYRot();
            float prevYawO = entity.yRotO;
            float prevHeadYaw = entity.yHeadRot;
            float prevHeadYawO = entity.yHeadRotO;
            float prevPitch = entity.getXRot();
            float prevPitchO = entity.xRotO;

            // Each previous-tick field is set equal to its current value, so interpolating between
            // them yields the same pose.
            entity.yBodyRot = 180.0F + yawFactor * 20.0F + extraYawDeg;
            entity.yBodyRotO = entity.yBodyRot;
            entity.setYRot(180.0F + yawFactor * 40.0F + extraYawDeg);
            entity.yRotO = entity.getYRot();
            entity.yHeadRot = entity.getYRot();
            entity.yHeadRotO = entity.getYRot();
            entity.setXRot(-pitchFactor * 20.0F + extraPitchDeg);
            entity.xRotO = entity.getXRot();

            PoseStack pose = gfx.pose();
            pose.pushPose();
            pose.translate(centerX, bottomY, 50.0F);
            pose.scale(scale, scale, -scale); // vanilla flips Z
            Quaternionf qZ = new Quaternionf().rotateZ((float)Math.PI);
            // pitchFactor*20 is in degrees, and 0.017453292 is pi/180, which converts it to
            // radians for the tilt.
            Quaternionf qX = new Quaternionf().rotateX(pitchFactor * 20.0F * 0.017453292f);
            qZ.mul(qX);
            pose.mulPose(qZ);
            RenderSystem.enableDepthTest();

            // Maintain a known good shader for entity rendering
            RenderSystem.setShader(GameRenderer::getPositionColorTexLightmapShader);
            MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
            dispatcher.setRenderShadow(false);
            // The dispatcher's camera orientation is set to the inverse of the pitch tilt alone.
            dispatcher.overrideCameraOrientation(new Quaternionf(qX).conjugate());
            try {
                dispatcher.render(entity, 0.0, 0.0, 0.0, 0.0F, 1.0F, pose, buffer, 0x00F000F0);
                // Draws the buffered geometry now, before the finally block pops the pose.
                buffer.endBatch();
            } finally {
                // Also when the render throws, before the fallback runs.
                dispatcher.setRenderShadow(true);
                pose.popPose();

                // restore
                entity.yBodyRot = prevBodyYaw;
                entity.yBodyRotO = prevBodyYawO;
                entity.setYRot(prevYaw);
                entity.yRotO = prevYawO;
                entity.yHeadRot = prevHeadYaw;
                entity.yHeadRotO = prevHeadYawO;
                entity.setXRot(prevPitch);
                entity.xRotO = prevPitchO;
            }
            // True tells render that the manual path drew, so reflection is skipped.
            return true;
        } catch (Throwable t) {
            if (!loggedFail) {
                loggedFail = true;
                Log.warn("RenderEntityPreview manual render failed: {}", t.toString());
            }
            return false;
        }
    }

    private static void reflectiveRender(GuiGraphics gfx, int centerX, int bottomY, int scale, int rawOffsetX, int rawOffsetY,
                                          float yawOffsetDeg, float pitchOffsetDeg, LivingEntity entity) {
        // The first call scans InventoryScreen, and later calls reuse the cached result.
        ensureResolved();
        try {
            // At most one method is invoked, and the ten-parameter form is preferred: it takes the
            // raw offsets plus a 0 for its third float, while the seven-parameter forms take only
            // the yaw and pitch offsets.
            if (tenArgMethod != null) {
                tenArgMethod.invoke(null, gfx, centerX, bottomY, scale, rawOffsetX, rawOffsetY, yawOffsetDeg, pitchOffsetDeg, 0.0f, entity);
                return;
            }
            if (sevenArgMethod != null) {
                sevenArgMethod.invoke(null, gfx, centerX, bottomY, scale, yawOffsetDeg, pitchOffsetDeg, entity);
                return;
            }
            // Reached only when the first two are null; if this one is null too, the call draws
            // nothing.
            if (sevenArgMethodAlt != null) {
                sevenArgMethodAlt.invoke(null, gfx, centerX, bottomY, scale, yawOffsetDeg, pitchOffsetDeg, entity);
            }
        } catch (Throwable t) {
            if (!loggedFail) {
                loggedFail = true;
                Log.warn("RenderEntityPreview reflective render failed {}", t.toString());
            }
        }
    }

    private static void ensureResolved() {
        // attempted is set before scanning, so a failure during the scan is not retried.
        if (attempted) return; attempted = true;
        Method tenArg = null; Method sevenArg = null; Method sevenArgAlt = null;
        // Methods are matched by exact parameter types, with the last slot accepting LivingEntity
        // or a subclass. getDeclaredMethods returns no fixed order, so when several methods share
        // a shape, which one is kept is not defined: a later ten-parameter match replaces an
        // earlier one, and after the first seven-parameter match each later one overwrites
        // sevenArgAlt.
        for (Method m : InventoryScreen.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 10 && p[0]==GuiGraphics.class && p[1]==int.class && p[2]==int.class && p[3]==int.class && p[4]==int.class && p[5]==int.class && p[6]==float.class && p[7]==float.class && p[8]==float.class && LivingEntity.class.isAssignableFrom(p[9])) {
                // setAccessible lets non-public methods be invoked.
                m.setAccessible(true); tenArg = m; continue;
            }
            if (p.length==7 && p[0]==GuiGraphics.class && p[1]==int.class && p[2]==int.class && p[3]==int.class && p[4]==float.class && p[5]==float.class && LivingEntity.class.isAssignableFrom(p[6])) {
                m.setAccessible(true); if (sevenArg==null) sevenArg=m; else sevenArgAlt=m; continue;
            }
        }
        // The static fields are written only after the whole scan completes.
        tenArgMethod = tenArg; sevenArgMethod = sevenArg; sevenArgMethodAlt = sevenArgAlt;
        if (tenArgMethod==null && sevenArgMethod==null && sevenArgMethodAlt==null) {
            Log.warn("RenderEntityPreview: reflective methods not found (manual renderer in use)." );
        }
    }
}
