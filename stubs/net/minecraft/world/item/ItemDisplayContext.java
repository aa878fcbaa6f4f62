// Stand-in for Minecraft's ItemDisplayContext: where an item model is shown; here the one place the mod shows it.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    GUI
}
