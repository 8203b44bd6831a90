/*
 * A stationary, undamageable mob that carries a string NPC id, which is synced to clients through
 * entity data and saved to NBT under "MamizouNpcId". On the server it uses that id to look up a
 * definition in NPCStorage and sets a visible custom name from it once. Until a definition with a
 * non-blank name is found, readAdditionalSaveData and each server tick retry the lookup. The
 * nameApplied flag is what stops further lookups. On interaction it lazily assigns an id, sends
 * the stored metadata, then opens either the editor or the dialog screen, depending on whether the
 * player holds the leaf item.
 */
package club.melvorio.mc.mamizou.entity;

import club.melvorio.mc.mamizou.registry.ModItems;
import club.melvorio.mc.mamizou.storage.NPCStorage;
import club.melvorio.mc.mamizou.task.runtime.TaskManager;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class NPCEntity extends PathfinderMob {
    /**
     * Synced id with a default of "" set in defineSynchedData; the empty string is the one value
     * meaning "no id assigned", and getNpcId also maps null to it.
     */
    private static final EntityDataAccessor<String> DATA_NPC_ID =
            SynchedEntityData.defineId(NPCEntity.class, EntityDataSerializers.STRING);

    /**
     * Set to true only after a name is applied; nothing here resets it, so later changes to the id
     * or the stored name do not rename an already named entity.
     */
    private boolean nameApplied = false;
    /**
     * Held only in this field: it is neither synced through entity data nor written by
     * addAdditionalSaveData.
     */
    private ResourceLocation previewTexture;

    /**
     * Persistence keeps the entity from despawning; invulnerability, no gravity and zero XP fit
     * the immobile, unkillable behaviour of the overrides below.
     */
    public NPCEntity(EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.xpReward = 0;
        this.setInvulnerable(true);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NPC_ID, "");
    }

    @Override
    protected void registerGoals() {
        // only look at nearby players and look around idly
        this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        // Zero movement speed and full knockback resistance add to the no-op travel, knockback and
        // push overrides in keeping the entity in place.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 2048.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    public String getNpcId() {
        String v = this.entityData.get(DATA_NPC_ID);
        return v == null ? "" : v;
    }

    public void setNpcId(String id) {
        // Null is turned into "" so the entity data never holds null and the
        // empty-means-unassigned rule holds.
        if (id == null) id = "";
        this.entityData.set(DATA_NPC_ID, id);
    }

    public void setPreviewTexture(ResourceLocation loc) {
        this.previewTexture = loc;
    }

    public ResourceLocation getPreviewTexture() {
        return this.previewTexture;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        String id = getNpcId();
        // The key is written only for a non-empty id, so an unassigned NPC saves no key and loads
        // back with the "" default.
        if (!id.isEmpty()) tag.putString("MamizouNpcId", id);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The id must be read before the name lookup; if storage has no usable entry yet, tick
        // keeps retrying.
        if (tag.contains("MamizouNpcId")) setNpcId(tag.getString("MamizouNpcId"));
        // attempt immediate name apply on load
        tryApplyNameFromStorage();
    }

    @Override
    public void tick() {
        // keep NPC stationary: clear any velocity
        Vec3 mv = this.getDeltaMovement();
        // Velocity is zeroed before super.tick so any push or motion picked up since the last tick
        // is not applied.
        if (!mv.equals(Vec3.ZERO)) {
            this.setDeltaMovement(Vec3.ZERO);
        }

        super.tick();

        // apply name once in server-side to avoid reading storage every tick
        if (!this.nameApplied && !this.level().isClientSide) {
            tryApplyNameFromStorage();
        }
    }

    /**
     * Returns without setting nameApplied on the client, once already applied, for an empty id, a
     * missing definition, or a null or blank name; for example a definition named "   " is looked
     * up again on every server tick.
     */
    private void tryApplyNameFromStorage() {
        if (this.level().isClientSide) return;
        if (this.nameApplied) return;
        String id = this.getNpcId();
        if (id.isEmpty()) return;
        var def = NPCStorage.get(id);
        if (def != null && def.name != null && !def.name.isBlank()) {
            this.setCustomName(Component.literal(def.name));
            this.setCustomNameVisible(true);
            this.nameApplied = true;
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide && player instanceof ServerPlayer sp) {
            String id = this.getNpcId();
            if (id.isEmpty()) {
                // The first interaction with an id-less NPC adopts the entity UUID string as its
                // id, which is then saved by addAdditionalSaveData.
                id = this.getUUID().toString();
                setNpcId(id);
            }

            // Holding the leaf in either hand counts as creator mode.
            boolean creator = player.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.MAMIZOUS_LEAF.get())
                    || player.getItemInHand(InteractionHand.OFF_HAND).is(ModItems.MAMIZOUS_LEAF.get());

            // Send stored NPC metadata to the client so it can preview the skin and populate fields.
            var def = NPCStorage.get(id);
            // Null fields get defaults: skin source "PLAYER_NAME", value "Steve", model "STEVE",
            // empty name and prompt, and an empty task list. This packet is sent before the open
            // packet in the same call.
            if (def != null) {
                club.melvorio.mc.mamizou.network.packet.NpcDataUpdatedPacket pkt =
                        new club.melvorio.mc.mamizou.network.packet.NpcDataUpdatedPacket(
                                def.id,
                                def.name == null ? "" : def.name,
                                def.skin == null || def.skin.getSourceType() == null ? "PLAYER_NAME" : def.skin.getSourceType().name(),
                                def.skin == null || def.skin.getValue() == null ? "Steve" : def.skin.getValue(),
                                def.skin == null || def.skin.getModelType() == null ? "STEVE" : def.skin.getModelType().name(),
                                def.systemPrompt == null ? "" : def.systemPrompt,
                                def.associatedTasks == null ? List.of() : List.copyOf(def.associatedTasks)
                        );
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, pkt);
            }

            if (creator) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new club.melvorio.mc.mamizou.network.packet.OpenNpcEditorPacket(id));
            } else {
                // Each task becomes "id:title", with the title falling back to the id; a task "q1"
                // with no title is sent as "q1:q1".
                List<String> tasks = TaskManager.get().getAvailableTasks(sp, this).stream().map(t -> t.id + ":" + (t.title == null ? t.id : t.title)).collect(Collectors.toList());
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new club.melvorio.mc.mamizou.network.packet.OpenDialogPacket(id, tasks));
            }
            // The server consumes the interaction, while the client side returns SUCCESS for every
            // player without checking the id or the item.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    // 阻止任何伤害
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // 直接返回 false，表示伤害未被应用
        return false;
    }

    // 阻止特定类型的伤害 (作为额外保障)
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // 对所有伤害源均返回 true，使其免疫
        return true;
    }

    // 禁用击退
    @Override
    public void knockback(double strength, double x, double z) {
        // do nothing
    }

    // 禁用推动其他实体/被其他实体推动
    @Override
    public void push(double x, double y, double z) {
        // do nothing
    }

    @Override
    public boolean isPushable() {
        return false;
    }
    @Override
    protected void pushEntities() {
        // do nothing
    }
    /**
     * Together with the velocity reset in tick, doing nothing here means the pathfinding goals can
     * never move the entity.
     */
    public void travel(Vec3 travelVector) {
        // do nothing
    }
}
