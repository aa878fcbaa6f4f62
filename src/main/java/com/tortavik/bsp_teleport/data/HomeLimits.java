package com.tortavik.bsp_teleport.data;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.compat.BspCore;

import net.minecraft.server.level.ServerPlayer;

/**
 * How many homes a given player can own.
 */
public final class HomeLimits {
    private HomeLimits() {}

    /**
     * The configured allowance (3 if it can't be read), plus whatever
     * BspCore grants the player.
     */
    public static int slots(ServerPlayer player) {
        // BspCore's grant adds on top: 3 configured plus 2 granted gives 5 slots.
        return TeleportConfig.getOr(TeleportConfig.HOME_SLOTS, 3)
                + BspCore.extraHomeSlots(player);
    }

    /** Whether slot {@code index} exists for this player at all */
    public static boolean unlocked(ServerPlayer player, int index) {
        // Indices are zero-based, so 5 slots means indices 0 to 4.
        return index >= 0 && index < slots(player);
    }
}
