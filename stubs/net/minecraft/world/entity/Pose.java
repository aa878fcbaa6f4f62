// Stand-in for Minecraft's Pose: the entity poses the mod asks about.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING
}
