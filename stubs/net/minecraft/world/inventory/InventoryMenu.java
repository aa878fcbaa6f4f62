// Stand-in for Minecraft's InventoryMenu: a player's own inventory screen, kept in step with the server.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    /** The server's slots are the only copy here, so there is no client view to bring up to date. */
    public void m_150429_() {
    }
}
