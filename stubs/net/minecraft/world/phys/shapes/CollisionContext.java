// Stand-in for Minecraft's CollisionContext: who a shape is asked for; shapes here are the same for everyone.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
