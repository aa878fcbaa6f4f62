package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.RegionGuard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Where a home may be set and where a teleport may leave or land: BSP-Core's zones and Region
 * Guard's flags must both allow it.
 */
public final class Rules {
    private Rules() {}

    public static boolean canSetHome(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        return BspCore.canSetHome(level, pos, player) && RegionGuard.canSetHome(level, pos, player);
    }

    public static boolean canTeleportFrom(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        return BspCore.canTeleportFrom(level, pos, player) && RegionGuard.canTeleportFrom(level, pos, player);
    }

    /** The player is null when another server asks for a spot. */
    public static boolean canTeleportTo(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        return BspCore.canTeleportTo(level, pos, player) && RegionGuard.canTeleportTo(level, pos, player);
    }
}
