package club.melvorio.mc.hatate.registry;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.item.CameraItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's items: the camera and the geta (木屐), the selector whose left and right clicks on a
 * block set the two region corners.
 */
public final class ModItems {

    private ModItems() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, HatateMod.MOD_ID);

    public static final DeferredHolder<Item, Item> CAMERA =
            ITEMS.register("camera",
                    () -> new CameraItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> GETA =
            ITEMS.register("geta",
                    () -> new Item(new Item.Properties().stacksTo(1)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
