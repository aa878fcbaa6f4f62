// Stand-in for Minecraft's ChunkAccess: a 16 by 16 column of a level; every chunk is loaded.
package net.minecraft.world.level.chunk;

public record ChunkAccess(int x, int z) {
}
