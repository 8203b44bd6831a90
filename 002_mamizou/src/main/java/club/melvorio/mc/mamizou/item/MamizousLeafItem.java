package club.melvorio.mc.mamizou.item;

import net.minecraft.world.item.Item;

/**
 * Mamizou's leaf. Holding it while right-clicking an NPC opens the NPC editor instead of the dialog
 * (the check lives in NPCEntity).
 */
public class MamizousLeafItem extends Item {
    public MamizousLeafItem(Properties properties) {
        super(properties);
    }
}
