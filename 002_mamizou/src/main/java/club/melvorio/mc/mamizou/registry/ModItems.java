/*
 * Holds the mod's items in a deferred register for the mamizou namespace and attaches that
 * register to the mod event bus.
 */
package club.melvorio.mc.mamizou.registry;

import club.melvorio.mc.mamizou.item.MamizousLeafItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    private ModItems() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "mamizou");

    /**
     * Registers mamizous_leaf as a MamizousLeafItem that stacks to one. The supplier runs only
     * when registration fires, and the holder resolves only after that.
     */
    public static final DeferredHolder<Item, Item> MAMIZOUS_LEAF =
            ITEMS.register("mamizous_leaf",
                    () -> new MamizousLeafItem(new Item.Properties().stacksTo(1)));

    /**
     * Must be given the mod bus, otherwise the deferred entries are never registered.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
