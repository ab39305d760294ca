// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a dimension's scale, sky and height.
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale, boolean hasSkyLight, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(1.0, true, -64, 384);
    public static final DimensionType NETHER = new DimensionType(8.0, false, 0, 256);
    public static final DimensionType END = new DimensionType(1.0, false, 0, 256);
}
