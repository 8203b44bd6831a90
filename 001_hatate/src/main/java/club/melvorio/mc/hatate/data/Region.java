package club.melvorio.mc.hatate.data;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A named box of blocks in one dimension. Bounds are inclusive block coordinates, kept as plain
 * ints (and the dimension as its id string, e.g. minecraft:overworld) so the default Gson of
 * DataManager can write and read regions.json.
 */
public class Region {
    private String name;
    private String dimension;
    private int minX, minY, minZ;
    private int maxX, maxY, maxZ;
    private String creator;
    private String question = "";

    /**
     * For Gson, so that fields missing from the file keep their defaults.
     */
    private Region() {}

    /**
     * The two corners may come in any order; each axis is sorted into min and max.
     */
    public Region(String name, ResourceKey<Level> dimension, BlockPos a, BlockPos b, String creator) {
        this.name = name;
        this.dimension = dimension.location().toString();
        this.minX = Math.min(a.getX(), b.getX());
        this.minY = Math.min(a.getY(), b.getY());
        this.minZ = Math.min(a.getZ(), b.getZ());
        this.maxX = Math.max(a.getX(), b.getX());
        this.maxY = Math.max(a.getY(), b.getY());
        this.maxZ = Math.max(a.getZ(), b.getZ());
        this.creator = creator;
    }

    public boolean contains(ResourceKey<Level> dim, BlockPos p) {
        if (dim == null || p == null || !dim.location().toString().equals(dimension)) return false;
        return p.getX() >= minX && p.getX() <= maxX
                && p.getY() >= minY && p.getY() <= maxY
                && p.getZ() >= minZ && p.getZ() <= maxZ;
    }

    /**
     * Number of blocks, e.g. corners (0,0,0) and (2,0,1) give 3 * 1 * 2 = 6.
     */
    public long volume() {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    public String getName() { return name; }
    public String getDimension() { return dimension; }
    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }

    /**
     * Never null: a null read from an old file is shown as an empty question.
     */
    public String getQuestion() { return question == null ? "" : question; }
    public void setQuestion(String q) { this.question = q == null ? "" : q; }
}
