// Stand-in for BSP-Core's zones: boxes in a level that block the actions they name.
package com.tortavik.bsp_core.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * A position is blocked for an action when any zone naming it covers that position; corners may
 * come in any order.
 */
public final class BspZones {

    /** A box between two corners that blocks {@code blocked} ("teleport_out", "teleport_in", "set_home"). */
    public record Zone(ResourceKey<Level> dimension, BlockPos from, BlockPos to, Set<String> blocked) {
        boolean covers(ServerLevel level, BlockPos pos) {
            return dimension.equals(level.m_46472_())
                    && in(pos.m_123341_(), from.m_123341_(), to.m_123341_())
                    && in(pos.m_123342_(), from.m_123342_(), to.m_123342_())
                    && in(pos.m_123343_(), from.m_123343_(), to.m_123343_());
        }

        private static boolean in(int v, int a, int b) {
            return v >= Math.min(a, b) && v <= Math.max(a, b);
        }
    }

    private static final List<Zone> ZONES = new CopyOnWriteArrayList<>();

    private BspZones() {
    }

    public static void add(Zone zone) {
        ZONES.add(zone);
    }

    public static boolean isBlocked(ServerLevel level, BlockPos pos, String action) {
        return ZONES.stream().anyMatch(z -> z.blocked().contains(action) && z.covers(level, pos));
    }
}
