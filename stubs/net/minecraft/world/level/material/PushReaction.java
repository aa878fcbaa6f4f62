// Stand-in for Minecraft's PushReaction: what a piston does to a block; no pistons move blocks here.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK
}
