package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.perm.Permissions;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Shared rules for the portal block family. Breaking any of these is gated on admin.
 */
final class PortalBlocks {
    private PortalBlocks() {}

    /** True for a player who may edit portals. */
    static boolean isAdmin(Player player) {
        // Server players are checked through Permissions. Any other player object goes through
        // BspCore.
        return player instanceof ServerPlayer sp
                ? Permissions.isAdmin(sp)
                : BspCore.isAdmin(player);
    }

    /** Whether {@code player} may break a portal block; tells them why if not. */
    static boolean mayBreak(Player player) {
        if (isAdmin(player)) return true;
        if (player instanceof ServerPlayer sp) {
            // Only server players are told why. On the client the break is refused silently.
            sp.m_5661_(Component.m_237115_(
                            "message.bsp_teleport.portal.admin_only")
                    .m_130940_(ChatFormatting.RED), true);
        }
        return false;
    }
}
