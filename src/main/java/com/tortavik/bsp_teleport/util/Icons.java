package com.tortavik.bsp_teleport.util;

import com.tortavik.bsp_teleport.access.AccessChecks;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Icons of homes and warps, kept as item ids such as "minecraft:compass"; "" is no icon. */
public final class Icons {
    private Icons() {}

    /** The id of the item in the player's main hand, or "" for an empty hand. */
    public static String heldItemId(ServerPlayer player) {
        ItemStack held = player.m_21205_();
        ResourceLocation key = held.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(held.m_41720_());
        return key == null ? "" : key.toString();
    }

    /** The stack to draw for an icon id, the fallback item's when the id is empty or unknown. */
    public static ItemStack stack(String id, String fallbackId) {
        Item item = AccessChecks.itemOf(id);
        if (item == null) item = AccessChecks.itemOf(fallbackId);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
