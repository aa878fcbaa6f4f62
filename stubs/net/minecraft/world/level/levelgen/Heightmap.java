// Stand-in for Minecraft's Heightmap: the kinds of column height the mod asks a level for.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
