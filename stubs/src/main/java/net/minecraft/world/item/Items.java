// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items: only AIR, the registry's default (compared by
// identity); other vanilla items are made on first lookup in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item(new Item.Properties());
}
