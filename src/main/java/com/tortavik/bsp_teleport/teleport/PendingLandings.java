package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.data.Position;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Landings waiting for a player's login on this server, held in memory or
 * read from storage.
 */
public final class PendingLandings {
    private PendingLandings() {}

    private record Entry(Destination destination, long expiresAt) {}

    /**
     * At most one landing per player; a new expect() replaces the old one.
     */
    private static final java.util.Map<UUID, Entry> PENDING = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Long> RECENT_JOINS = new java.util.concurrent.ConcurrentHashMap<>();
    /** Players who have landed here, and when. */
    private static final java.util.Map<UUID, Long> LANDED = new java.util.concurrent.ConcurrentHashMap<>();

    public static void expect(UUID uuid, Destination destination) {
        int seconds = TeleportConfig.getOr(TeleportConfig.LANDING_SECONDS, 120);
        // Multiplied as long. For example, the default of 120 s gives 120000 ms.
        long window = seconds * 1000L;
        PENDING.put(uuid, new Entry(destination, System.currentTimeMillis() + window));
        net.minecraft.server.MinecraftServer server =
                net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // Without a running server the entry just waits for a login or for expiry.
        if (server == null) return;
        // If the player already joined within the window, land them now on the
        // server thread
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            Long joined = RECENT_JOINS.get(uuid);
            if (player == null || joined == null
                    || System.currentTimeMillis() - joined >= window) return;
            landFromMemory(player);
        });
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RECENT_JOINS.put(player.m_20148_(), System.currentTimeMillis());
        // remember the name for commands that take one while they are away
        com.tortavik.bsp_teleport.data.TeleportData.get(player.f_8924_)
                .rememberName(player.m_20148_(), player.m_36316_().getName());
        // a landing held in memory is placed one tick in
        com.tortavik.bsp_teleport.util.Scheduler.later(1, () -> landFromMemory(player));
        // a landing stored as a row is the fallback
        com.tortavik.bsp_teleport.storage.Storage.peekPending(player.m_20148_(),
                dest -> landFromRow(player, dest));
    }

    /**
     * Lands a handoff read from storage, unless it is for another server or the
     * player has already left.
     */
    private static void landFromRow(ServerPlayer player, @Nullable Destination destination) {
        // null means storage holds no landing for this player.
        if (destination == null) return;
        String here = com.tortavik.bsp_teleport.TeleportConfig.serverName();
        String name = player.m_36316_().getName();
        if (!forThisServer(destination, here)) {
            com.tortavik.bsp_teleport.BSPTeleport.LOGGER
                    .info("Landing for {} is for {}, not this server; leaving it", name, destination.server());
            return;
        }
        // The row is left in storage so the landing can run at the next login.
        if (player.m_9232_()) {
            // the row stays, for their next login
            com.tortavik.bsp_teleport.BSPTeleport.LOGGER
                    .info("{} left before landing; the landing waits for the next login", name);
            return;
        }
        // Removed before the move, so a later landFromMemory() does not move the player again.
        PENDING.remove(player.m_20148_());
        Destination checked = raidChecked(player, destination);
        if (com.tortavik.bsp_teleport.teleport.TeleportService.moveHere(player, checked)) {
            LANDED.put(player.m_20148_(), System.currentTimeMillis());
            // Deleted only after a successful move. A failed move keeps the row for the next
            // login.
            com.tortavik.bsp_teleport.storage.Storage.deletePending(player.m_20148_());
            com.tortavik.bsp_teleport.BSPTeleport.LOGGER
                    .info("Landed {} at {} {}, {}, {}",
                            name, checked.world(), (int) Math.floor(checked.x()),
                            (int) Math.floor(checked.y()), (int) Math.floor(checked.z()));
        }
    }

    /**
     * A destination without a server is for any server; otherwise it must name
     * this one.
     */
    public static boolean forThisServer(Destination destination, String here) {
        String server = destination.server();
        // null or empty matches any server; names compare case-insensitively.
        return server == null || server.isEmpty() || server.equalsIgnoreCase(here);
    }

    /**
     * RECENT_JOINS is not cleared here.
     */
    public static void forgetAll() { PENDING.clear(); LANDED.clear(); }

    /** Drops a pending landing without running it. */
    public static boolean forget(UUID uuid) {
        return PENDING.remove(uuid) != null;
    }

    /** Whether a landing is waiting for this player. */
    public static boolean isExpected(UUID uuid) {
        return PENDING.containsKey(uuid);
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        RECENT_JOINS.remove(event.getEntity().m_20148_());
        // Remember where a living player logged out, unless a season reset
        // handles their logout
        if (event.getEntity() instanceof ServerPlayer player
                && !player.m_21224_() && !SeasonResets.loggedOut(player.m_20148_())) {
            com.tortavik.bsp_teleport.data.Position where =
                    com.tortavik.bsp_teleport.data.Position.of(player);
            com.tortavik.bsp_teleport.data.TeleportData.get(player.f_8924_)
                    .setOffline(player.m_20148_(), where);
            com.tortavik.bsp_teleport.storage.Storage.offlineSet(player.m_20148_(), where);
        }
    }

    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        // Runs every 100 ticks. Landings past expiresAt are dropped; joins and landings older than
        // 3600000 ms (1 h) are pruned.
        if (event.getServer().m_129921_() % 100 != 0) return;
        long now = System.currentTimeMillis();
        PENDING.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
        RECENT_JOINS.entrySet().removeIf(e -> now - e.getValue() > 3_600_000);
        LANDED.entrySet().removeIf(e -> now - e.getValue() > 3_600_000);
    }

    /**
     * A destination near a raid is not used: the player is told, and lands at
     * the fallback instead.
     */
    private static Destination raidChecked(ServerPlayer player, Destination destination) {
        int distance = TeleportConfig.getOr(TeleportConfig.RAID_HOME_DISTANCE, 150);
        var nearRaid = (java.util.function.Predicate<Destination>) d ->
                com.tortavik.bsp_teleport.compat.BspCore.nearRaid(player.f_8924_, player.m_20148_(), "",
                        d.world(), d.x(), d.z(), distance);
        if (!nearRaid.test(destination)) return destination;
        player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "message.bsp_teleport.blocked_raid", distance), false);

        // The fallback keeps the protection of the original destination.
        return raidFallback(NetworkSpawn.localSpot(player.f_8924_),
                worldSpawn(player.f_8924_), nearRaid, destination.protect());
    }

    /**
     * The local spot when it is on this server and not near a raid, else the
     * world spawn; either carries the given protection.
     */
    public static Destination raidFallback(@Nullable Position localSpot, Destination worldSpawn,
                                           java.util.function.Predicate<Destination> nearRaid, int protect) {
        // A non-local spot is skipped. The local spot is checked for a raid too, but the world
        // spawn is used unchecked.
        if (localSpot != null && localSpot.isLocal()) {
            Destination spot = localSpot.toDestination("").withProtect(protect);
            if (!nearRaid.test(spot)) return spot;
        }
        return worldSpawn.withProtect(protect);
    }

    public static Destination worldSpawn(net.minecraft.server.MinecraftServer server) {
        net.minecraft.core.BlockPos at = server.m_129783_().m_220360_();
        // x and z are block centres; y is the block's own height.
        return new Destination("", "minecraft:overworld",
                at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, "");

    }

    private static void landFromMemory(ServerPlayer player) {
        Entry entry = PENDING.remove(player.m_20148_());
        // The entry is consumed even when the player is gone, so it does not land at a later
        // login.
        if (entry == null || player.m_9232_()) return;
        if (entry.expiresAt() < System.currentTimeMillis()) {
            com.tortavik.bsp_teleport.BSPTeleport.LOGGER.info("Landing for {} had expired", player.m_36316_().getName());
            return;
        }
        if (com.tortavik.bsp_teleport.teleport.TeleportService.moveHere(player, entry.destination()))
            LANDED.put(player.m_20148_(), System.currentTimeMillis());
    }

    // ---- test hooks ----

    /** Marks a player as having just landed. */
    public static void testLanded(UUID uuid) {
        LANDED.put(uuid, System.currentTimeMillis());
    }

    /**
     * Whether the player landed here within the given number of milliseconds.
     */
    public static boolean landedWithin(UUID uuid, long withinMs) {
        Long at = LANDED.get(uuid);
        // Inclusive: a landing exactly withinMs ago still counts.
        return at != null && System.currentTimeMillis() - at <= withinMs;
    }
}
