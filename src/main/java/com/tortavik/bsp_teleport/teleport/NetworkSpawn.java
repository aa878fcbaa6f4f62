package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The network spawn warp, and where new or respawning players are placed.
 */
public final class NetworkSpawn {
    private NetworkSpawn() {}

    public static String warpName() {
        String global = TeleportConfig.getOr(TeleportConfig.GLOBAL_SPAWN_WARP, "");
        // An empty config value falls back to the warp named "spawn".
        return global.isEmpty() ? "spawn" : global;
    }

    @Nullable
    public static Position position(MinecraftServer server) {
        Warp warp = TeleportData.get(server).warp(warpName());
        return warp == null ? null : warp.position();
    }

    /**
     * This server's own spawn if one is set, else the network spawn while it is
     * on this server.
     */
    @Nullable
    public static Position localSpot(MinecraftServer server) {
        Position own = TeleportData.get(server).spawn();
        if (own != null) return own;
        Position network = position(server);
        // The network spawn counts only when its position is local to this server.
        return network != null && network.isLocal() ? network : null;
    }

    /**
     * Players marked as new to the network, with the time they were marked.
     */
    private static final java.util.Map<UUID, Long> NEW_TO_NETWORK = new java.util.concurrent.ConcurrentHashMap<>();

    public static void markNewToNetwork(UUID player) {
        NEW_TO_NETWORK.put(player, System.currentTimeMillis());
    }

    /**
     * Ticks to wait after login before settling where the player arrives.
     */
    static final int SETTLE_TICKS = 60;

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Drops a mark made before this login. Only a mark set in the SETTLE_TICKS after login
        // reaches settle().
        NEW_TO_NETWORK.remove(player.m_20148_());
        // never left the game here before: a first visit
        boolean firstVisit = player.m_8951_()
                .m_13015_(net.minecraft.stats.Stats.f_12988_.m_12902_(net.minecraft.stats.Stats.f_12989_)) == 0;

        // Remember where they logged in, so the settle step can tell whether
        // something else has moved them in the meantime
        net.minecraft.world.phys.Vec3 at = player.m_20182_();
        net.minecraft.world.level.Level level = player.m_9236_();
        // 60 ticks, which is 3 s at the normal 20 ticks per second. The login position and level
        // are captured now for comparison then.
        com.tortavik.bsp_teleport.util.Scheduler.later(SETTLE_TICKS,
                () -> settle(player, at, level, firstVisit));
    }

    /**
     * Once the player has settled and has not moved since login: a player new
     * to the network goes to the network spawn, and a player on their first
     * visit here goes to the local spot.
     */
    private static void settle(ServerPlayer player, net.minecraft.world.phys.Vec3 loginAt,
            net.minecraft.world.level.Level loginLevel, boolean firstVisit) {
        // Removed whether or not it is used. A mark 120000 ms (2 min) old or older is ignored.
        Long marked = NEW_TO_NETWORK.remove(player.m_20148_());
        boolean newToNetwork = marked != null
                && System.currentTimeMillis() - marked < 120000L;

        // The player is gone by now, so they are not moved.
        if (player.m_9232_() || player.m_213877_()) return;

        // moved since login: leave them where they are
        if (player.m_9236_() != loginLevel
                || player.m_20182_().m_82557_(loginAt) > 4.0) {
            return;
        }

        String name = player.m_36316_().getName();
        // The network spawn wins. If no network spawn warp exists, the player can still be handled
        // as a first visit below.
        if (newToNetwork) {
            Position spawn = position(player.f_8924_);
            if (spawn != null) {
                BSPTeleport.LOGGER.info("{} is new to the network: sent to the network spawn ({})",
                        name, warpName());
                TeleportService.INSTANCE.place(player, spawn.toDestination(""));
                return;
            }
        }

        // players on their first visit land at this server's spawn instead of
        // the raw world spawn
        if (firstVisit) {
            Position spot = localSpot(player.f_8924_);
            if (spot != null) {
                BSPTeleport.LOGGER.info("{} is new to this server: placed at its spawn", name);
                TeleportService.INSTANCE.place(player, spot.toDestination(""));
            }
        }
    }

    /**
     * A respawn that put the player at the world spawn moves them on to the
     * local spot one tick later. Respawns after leaving the End are left alone.
     */
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving the End is left where the game put it.
        if (event.isEndConquered()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Waits one tick so the check sees where the respawn actually placed the player.
        com.tortavik.bsp_teleport.util.Scheduler.later(1, () -> {
            if (player.m_9232_() || player.m_213877_()) return;
            if (!atWorldSpawn(player)) return; // respawned somewhere else, e.g. at a bed
            Position spot = localSpot(player.f_8924_);
            if (spot != null) TeleportService.INSTANCE.place(player, spot.toDestination(""));
        });
    }

    /**
     * Whether the player is in the overworld within the spawn radius game rule,
     * plus two blocks, of the world spawn.
     */
    static boolean atWorldSpawn(ServerPlayer player) {
        net.minecraft.server.level.ServerLevel overworld = player.f_8924_.m_129783_();
        if (player.m_9236_() != overworld) return false;
        net.minecraft.core.BlockPos spawn = overworld.m_220360_();
        // A negative game rule counts as 0, and 2 blocks of slack are added. For example, a rule
        // of 10 gives a radius of 12.
        int radius = Math.max(0, overworld.m_46469_()
                .m_46215_(net.minecraft.world.level.GameRules.f_46147_)) + 2;
        // Measured from the centre of the spawn block, horizontally only; height is ignored.
        double dx = player.m_20185_() - (spawn.m_123341_() + 0.5);
        double dz = player.m_20189_() - (spawn.m_123343_() + 0.5);
        return dx * dx + dz * dz <= (double) radius * radius;
    }

}
