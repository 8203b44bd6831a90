/*
 * Declares the NPC entity type in a deferred register under the "mamizou" namespace, and hooks
 * both the register and the attribute event onto the mod bus. register must run with the mod bus
 * for NPC.get() to resolve, and for the NPC to receive the attributes from
 * NPCEntity.createAttributes.
 */
package club.melvorio.mc.mamizou.registry;

import club.melvorio.mc.mamizou.entity.NPCEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    private ModEntities() {}

    /**
     * Entries are only queued here; they become real when register attaches this to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "mamizou");

    /** Player-sized NPC (0.6 x 1.8). */
    public static final DeferredHolder<EntityType<?>, EntityType<NPCEntity>> NPC =
            ENTITY_TYPES.register("npc",
                    () -> EntityType.Builder.<NPCEntity>of(NPCEntity::new, MobCategory.MISC)
                            .sized(0.6F, 1.8F)
                            .build("npc"));

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // Attributes must be registered on the mod bus, otherwise the living entity cannot be
        // created.
        modBus.addListener(ModEntities::onAttributeCreation);
    }

    private static void onAttributeCreation(EntityAttributeCreationEvent event) {
        // Without this entry a living NPC has no attribute map and cannot be created.
        event.put(NPC.get(), NPCEntity.createAttributes().build());
    }
}
