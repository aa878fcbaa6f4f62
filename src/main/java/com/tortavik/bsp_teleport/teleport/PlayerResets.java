package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.portal.PortalChooser;
import com.tortavik.bsp_teleport.portal.PortalWarmup;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.team.AllyTeleports;
import com.tortavik.bsp_teleport.team.TeamTeleports;
import com.tortavik.bsp_teleport.util.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Wiping a player's data without them rejoining.
 *
 * What a player made after the reset, while online, survives it: rows up to
 * {@link #GRACE_MS} after the reset time are deleted, later ones stay.
 *
 * Every step of the wipe fails alone and is reported with names only.
 */
public final class PlayerResets {

    /** Added to the reset time to get the cutoff for deleted rows. */
    public static final long GRACE_MS = 3_000L;

    /** Ticks before a player reset while online is placed at the network spawn. */
    static final int PLACE_DELAY_TICKS = 100;

    /** How long a dead player stays marked to be placed when they respawn. */
    static final long RESPAWN_WAIT_MS = 60L * 60L * 1000L;

    /**
     * Newest reset time applied per player. A reset at that time or earlier is a repeat and
     * changes nothing. This is never cleared, so it holds every player reset since the server
     * started.
     */
    private static final Map<UUID, Long> DONE = new ConcurrentHashMap<>();
    /**
     * Player to the time in ms after which their placement mark is ignored. An entry is removed at
     * their first respawn, whether or not that time has passed.
     */
    private static final Map<UUID, Long> PLACE_AT_RESPAWN = new ConcurrentHashMap<>();

    /** The deletion of their rows from the shared tables, replaceable. */
    @FunctionalInterface
    public interface SharedDelete {
        void run(UUID uuid, long cutoffMs, @Nullable String rejoinName, boolean fresh,
                 Runnable onDone, java.util.function.Consumer<Exception> onFail);
    }

    public static volatile SharedDelete sharedDelete = Storage::forgetPlayer;

    /** The move to the network spawn, behind the delay, replaceable. */
    public static volatile java.util.function.Consumer<ServerPlayer> placer =
            p -> Scheduler.later(PLACE_DELAY_TICKS, () -> placeNew(p));

    private PlayerResets() {
    }

    /** What a reset did: whether it ran, whether the player is being placed, whether their new data was kept. */
    public record Result(boolean applied, boolean placing, boolean keptNew) {
        static final Result REPEAT = new Result(false, false, false);
    }

    /** Clears one player. A reset already applied at this time or later is skipped. */
    public static Result forget(MinecraftServer server, UUID uuid, String name, long resetMs, boolean origin) {
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        return forget(server, uuid, name, resetMs, origin, online,
                online == null ? null : TeleportService.loginAt(uuid));
    }

    public static Result forget(MinecraftServer server, UUID uuid, String name, long resetMs,
                                boolean origin, @Nullable ServerPlayer online, @Nullable Long loginAt) {
        // A reset typed here and the same reset arriving from elsewhere share resetMs, so only the
        // first one runs.
        Long done = DONE.get(uuid);
        if (done != null && done >= resetMs) {
            return Result.REPEAT;
        }

        // Example: a reset at 1_000_000 ms deletes rows up to 1_003_000 ms.
        long cutoff = resetMs + GRACE_MS;
        // Offline gives neither flag. Logged in before the reset gives placing. Online but logged
        // in at or after the reset, or with no known login time, gives keptNew.
        boolean placing = online != null && onlineThroughReset(loginAt, resetMs);
        boolean keptNew = online != null && !placing;
        String where = origin ? " (typed here)" : "";

        // The shared rows. Once deleted, a player online now gets their homes and access reloaded.
        step(name, "the shared rows", () -> sharedDelete.run(uuid, cutoff,
                online == null ? null : online.m_36316_().getName(), placing, () -> {
                    BSPTeleport.LOGGER.info("Player reset of {} ({}){}: their rows from before "
                            + "the reset deleted from the database", name, uuid, where);
                    // The player is looked up again here because this may run after they left or
                    // rejoined.
                    ServerPlayer now = server.m_6846_().m_11259_(uuid);
                    if (now != null) {
                        Storage.reloadHomes(now);
                        AccessService.onNotice(server, uuid.toString());
                    }
                }, e -> BSPTeleport.LOGGER.error("Player reset of {} ({}): deleting their rows "
                        + "from the database failed ({}). Run the reset again.",
                        name, uuid, e.toString())));

        // The local file. With someone online since the reset only what came before the cutoff goes.
        TeleportData data = TeleportData.get(server);
        // Read before the saved data is wiped, so tpa requests filed under the previously saved
        // name can still be dropped.
        String known = data.nameOf(uuid);
        step(name, "the saved data", () -> data.forgetPlayer(uuid, cutoff, keptNew));

        if (!keptNew) {
            // Things they did while online after the reset are theirs and stay.
            step(name, "cooldown and /back", () -> Teleports.forget(uuid));
            step(name, "moves in progress", () -> forgetMoves(uuid));
            step(name, "tpa requests", () -> {
                TeleportRequests.forget(name);
                // Requests are keyed by name. The old name is dropped too when it differs in more
                // than case.
                if (known != null && !known.equalsIgnoreCase(name)) {
                    TeleportRequests.forget(known);
                }
            });
            step(name, "landings", () -> PendingLandings.forget(uuid));
        }
        step(name, "access", () -> AccessService.forget(server, uuid, keptNew));
        if (online != null) {
            // Written after the wipe so the online player keeps a name entry.
            step(name, "the name", () -> data.rememberName(uuid, online.m_36316_().getName()));
        }

        if (placing) {
            step(name, "the move to the network spawn", () -> placer.accept(online));
        }

        // Recorded even when steps failed. Each step already logged its own error.
        DONE.put(uuid, resetMs);
        BSPTeleport.LOGGER.info("Player reset of {} ({}){}: forgotten here{}{}",
                name, uuid, where,
                keptNew ? " (online since the reset: what they made since stays)" : "",
                placing ? ", being placed at the network spawn" : "");
        return new Result(true, placing, keptNew);
    }

    /**
     * Only RuntimeException is caught. An Error still stops the whole reset.
     */
    private static void step(String name, String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            BSPTeleport.LOGGER.error("Player reset of {}: forgetting {} failed: {}",
                    name, what, e.toString());
        }
    }

    /** Everything already pending for them: held moves, departures, portals, team trips, paid trips, owed checks. */
    static void forgetMoves(UUID uuid) {
        HeldMoves.forget(uuid);
        TeleportService.forgetDeparture(uuid);
        PortalWarmup.forget(uuid);
        PortalChooser.forget(uuid);
        TeamTeleports.forget(uuid);
        AllyTeleports.forget(uuid);
        PaidTrips.forget(uuid);
        AccessChecks.forgetOwed(uuid);
    }

    /** Online since before the reset, judged by when their session started. */
    public static boolean onlineThroughReset(@Nullable Long loginAtMs, long resetMs) {
        // A login at exactly the reset time counts as after the reset, so that player keeps what
        // they made.
        return loginAtMs != null && loginAtMs < resetMs;
    }

    /**
     * The move to the network spawn of a player reset while online.
     *
     * A dead player is marked instead and placed after {@link PlayerEvent.PlayerRespawnEvent}.
     */
    public static void placeNew(ServerPlayer player) {
        if (player.m_9232_() || player.m_213877_()) {
            return;
        }
        // Marked for up to RESPAWN_WAIT_MS, one hour. A respawn after that does not place them.
        if (player.m_21224_()) {
            PLACE_AT_RESPAWN.put(player.m_20148_(), System.currentTimeMillis() + RESPAWN_WAIT_MS);
            return;
        }

        Position spot = NetworkSpawn.position(player.f_8924_);
        if (spot == null) {
            // No network spawn position; the local spot if there is one.
            spot = NetworkSpawn.localSpot(player.f_8924_);
        }
        // With neither spot, the player stays where they are and no mark is left.
        if (spot == null) {
            return;
        }
        BSPTeleport.LOGGER.info("{} was reset while online: sent to the network spawn ({})",
                player.m_36316_().getName(), NetworkSpawn.warpName());
        TeleportService.INSTANCE.place(player, spot.toDestination(""));
    }

    /** Still waiting to be placed at the network spawn when they respawn. */
    public static boolean waitsForRespawn(UUID uuid) {
        return PLACE_AT_RESPAWN.containsKey(uuid);
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving the End returns before the mark is removed, so the mark waits
        // for a later respawn.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Long until = PLACE_AT_RESPAWN.remove(player.m_20148_());
        if (until == null || until <= System.currentTimeMillis()) {
            return;
        }
        // Placed a few ticks after the respawn.
        Scheduler.later(5, () -> placeNew(player));
    }

}
