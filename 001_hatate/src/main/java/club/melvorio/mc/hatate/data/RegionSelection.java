/*
 * A mutable holder for a player's two chosen corners; either may be null until set, and isComplete
 * reports whether both are present.
 */
package club.melvorio.mc.hatate.data;

import net.minecraft.core.BlockPos;

public class RegionSelection {
    private BlockPos pos1;
    private BlockPos pos2;

    public BlockPos getPos1() {
        return pos1;
    }

    public void setPos1(BlockPos p) {
        this.pos1 = p;
    }

    public BlockPos getPos2() {
        return pos2;
    }

    public void setPos2(BlockPos p) {
        this.pos2 = p;
    }

    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }
}
