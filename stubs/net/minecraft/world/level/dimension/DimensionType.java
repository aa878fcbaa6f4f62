// Stand-in for Minecraft's DimensionType: whether a level has a roof, and its lowest block and height.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_63856_, int minY, int height) {
}
