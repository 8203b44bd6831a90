// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.LivingEntityRenderer (drawing is a no-op).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) {
        super(ctx);
        this.model = model;
    }

    /** Looks up the entity's texture, as a real draw would; nothing is drawn. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        getTextureLocation(entity);
    }
}
