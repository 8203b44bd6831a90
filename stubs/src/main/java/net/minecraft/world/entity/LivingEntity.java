// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity (only what the mods and the host call).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Health from the MAX_HEALTH attribute; damage lowers it and death posts LivingDeathEvent. */
public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier attributes = DefaultAttributes.getSupplier(type);
        this.health = (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getItemInHand(InteractionHand hand) { return ItemStack.EMPTY; }

    /**
     * The raw amount is subtracted with no armour, no invulnerability ticks and no lower bound on
     * health, unlike Minecraft, which reduces the damage and keeps health between zero and its
     * maximum.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || health <= 0) return false;
        health -= amount;
        if (health <= 0) die(source);
        return true;
    }

    /** Server side: posts LivingDeathEvent; a mob that died leaves the level. */
    public void die(DamageSource source) {
        if (level().isClientSide) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0) health = 1;
            return;
        }
        if (!(this instanceof Player)) discard();
    }

    public void knockback(double strength, double x, double z) {
    }

    public boolean isPushable() { return true; }

    protected void pushEntities() {
    }

    public void travel(Vec3 travelVector) {
    }
}
