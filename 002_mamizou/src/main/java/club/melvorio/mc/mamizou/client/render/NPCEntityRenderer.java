/*
 * Renders NPC entities with a player-shaped model. Before delegating to MobRenderer, render swaps
 * the inherited model field between a wide-arm and a slim-arm instance, chosen by the NPC's
 * effective model type. Textures come from ClientSkinTextures.
 */
package club.melvorio.mc.mamizou.client.render;

import club.melvorio.mc.mamizou.client.skin.ClientSkinTextures;
import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.skin.SkinData;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * {@link NPCEntity} 渲染器 —— 使用玩家模型。
 * <p>
 * 逻辑：<br>
 * 1. 针对每个实体渲染时重新判定模型 (Steve / Alex)。<br>
 * 2. 委托 {@link ClientSkinTextures#getTextureFor(NPCEntity)} 获取贴图。<br>
 */
public class NPCEntityRenderer extends MobRenderer<NPCEntity, PlayerModel<NPCEntity>> {
    private final PlayerModel<NPCEntity> steveModel;
    private final PlayerModel<NPCEntity> alexModel;

    public NPCEntityRenderer(EntityRendererProvider.Context ctx) {
        // The model given to super serves only until the first render replaces it. A shadow radius
        // of 0.0 means no shadow is drawn.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.0f);
        // 双模型，渲染时直接替换 model 引用
        this.steveModel = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.alexModel = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public ResourceLocation getTextureLocation(NPCEntity entity) {
        return ClientSkinTextures.getTextureFor(entity);
    }

    @Override
    public void render(NPCEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        // 每次渲染重新选择模型
        String id = entity.getNpcId();
        var modelType = ClientSkinTextures.getEffectiveModelType(id);
        // Any model type other than ALEX, including null, selects the Steve model.
        this.model = (modelType == SkinData.ModelType.ALEX) ? alexModel : steveModel;
        // Both model instances are shared by all NPCs, so every part is made visible again on each
        // render.
        this.model.setAllVisible(true);
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }
}
