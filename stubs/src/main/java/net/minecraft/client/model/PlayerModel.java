// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.PlayerModel (drawing only).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }

    /**
     * Hides no parts here, unlike Minecraft's.
     */
    public void setAllVisible(boolean visible) {}
}
