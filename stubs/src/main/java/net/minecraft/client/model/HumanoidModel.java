// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.HumanoidModel (type only).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public HumanoidModel(ModelPart root) {}
}
