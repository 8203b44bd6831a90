// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds the renderers
// made from the registered providers; render hands the entity to its renderer (which draws nothing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** Host: makes the renderer of each provider not made yet (as a resource reload does). */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context();
        providers.forEach((type, provider) -> renderers.computeIfAbsent(type, t -> provider.create(ctx)));
    }

    /** Host: the renderer made for the type, or null. */
    public EntityRenderer<?> getRenderer(EntityType<?> type) { return renderers.get(type); }

    public void setRenderShadow(boolean renderShadow) {}

    public void overrideCameraOrientation(Quaternionf orientation) {}

    @SuppressWarnings("unchecked")
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                          PoseStack pose, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> r = (EntityRenderer<? super E>) renderers.get(entity.getType());
        if (r != null) r.render(entity, rotationYaw, partialTicks, pose, buffer, packedLight);
    }
}
