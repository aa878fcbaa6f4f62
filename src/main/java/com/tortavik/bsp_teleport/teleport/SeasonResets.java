package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Forgets every home, access grant and logout spot when a season ends, and
 * places players at the network spawn for the new season.
 */
public final class SeasonResets {

    /**
     * Ticks between marking or logging in and the settle that places the player, here 20.
     */
    static final int PLACE_DELAY_TICKS = 20;
    /** How long a player online at the reset counts as sent off. */
    static final long SENT_OFF_MS = 60_000;
    /** How long a player stays due to be placed at the spawn. */
    static final long PLACE_DUE_MS = 3_600_000;
    /** How long a logout time is remembered. */
    static final long LOGOUT_MEMORY_MS = 3_600_000;
    /** A player who arrived by a landing within this time is left where they landed. */
    static final long ARRIVAL_MS = 60_000;
    /** Delay before a server that did not start the reset wipes the shared rows. */
    static final int FALLBACK_TICKS = 20 * 60;

    /**
     * Player id to the time until which a logout counts as sent off by a reset. A logout or a wipe
     * removes the entry.
     */
    private static final Map<UUID, Long> SENT_OFF = new ConcurrentHashMap<>();
    /**
     * Player id to the time their spawn placement expires. placeDue drops expired marks, and every
     * reset clears all marks.
     */
    private static final Map<UUID, Long> PLACE_DUE = new ConcurrentHashMap<>();
    /**
     * Player id to last logout time. Entries older than LOGOUT_MEMORY_MS are pruned only when
     * someone logs out.
     */
    private static final Map<UUID, Long> LOGOUTS = new ConcurrentHashMap<>();

    /** Wipes the shared rows of the ended season. */
    @FunctionalInterface
    public interface SharedWipe {
        void run(int endedNumber, long cutoffMs, Runnable done, Consumer<Exception> failed);
    }

    /**
     * These are replaceable hooks. They are volatile so that every thread running a reset sees a
     * replacement.
     */
    public static volatile SharedWipe sharedWipe = Storage::seasonReset;
    /** Places a player for the new season. */
    public static volatile Consumer<ServerPlayer> placer = PlayerResets::placeNew;

    /** Runs the fallback wipe later. */
    public static volatile Consumer<Runnable> fallbackLater =
            action -> Scheduler.later(FALLBACK_TICKS, action);

    /** Clears a player's offline logout spot written before the given time. */
    public static volatile BiConsumer<UUID, Long> offlineClear = Storage::clearOffline;

    private SeasonResets() {}

    /**
     * What a reset did: whether the shared wipe ran, whether the fallback was
     * scheduled, and the counts forgotten here.
     */
    public record Result(boolean sharedWipe, boolean fallback, int homes, int grants, int offline, int online,
            int lateSpots) {}

    /**
     * Applies a season reset on this server for every player online.
     *
     * @param endedNumber the season that ended
     * @param origin      whether the reset was typed on this server
     * @param resetMs     when the reset happened, or 0 if unknown
     */
    public static Result apply(MinecraftServer server, int endedNumber, boolean origin, long resetMs) {
        return apply(server, endedNumber, origin, resetMs, server.m_6846_().m_11314_());
    }

    /** As {@link #apply(MinecraftServer, int, boolean, long)}, for the given players. */
    public static Result apply(MinecraftServer server, int endedNumber, boolean origin,
            long resetMs, List<ServerPlayer> playersHere) {
        String where = origin ? " (typed here)" : "";

        long now = System.currentTimeMillis();
        // An unknown reset time (0) or one in the future is replaced by now, and the grace is
        // added so rows written just after the reset fall before the cutoff. For example, a
        // resetMs of 1,000,000 and a now of 1,002,000 give a cutoff of 1,003,000.
        long cutoff = (resetMs > 0 && resetMs <= now ? resetMs : now) + PlayerResets.GRACE_MS;
        Runnable wipe = () -> sharedWipe.run(endedNumber, cutoff,
                () -> BSPTeleport.LOGGER.info(
                        "Season reset (season {} ended): every home, access grant and landing from before it deleted from the database",
                        endedNumber),
                e -> BSPTeleport.LOGGER.error(
                        "Season reset (season {} ended): wiping the database failed ({}). "
                                + "Every other server tries again a minute after it hears of the reset, and this one at its next start.",
                        endedNumber, e.toString()));

        boolean wipedNow = false;
        boolean fallback = false;
        // Only the server where the reset was typed wipes now. Every other server schedules the
        // same wipe FALLBACK_TICKS later. fallback only records that scheduling succeeded, not
        // that the wipe ran.
        if (origin) {
            wipedNow = step(endedNumber, "the shared rows", wipe);
        } else {
            fallback = step(endedNumber, "the shared rows (fallback)",
                    () -> fallbackLater.accept(() -> step(endedNumber,
                            "the shared rows (fallback)", wipe)));
        }
        int[] late = {0};
        // Without a known reset time, late logout spots are not touched. A logout at 2,000,000
        // clears that player's offline spots written before 2,005,000.
        if (resetMs > 0) {
            step(endedNumber, "logout spots written since", () -> LOGOUTS.forEach((id, at) -> {
                // Logouts at or after the reset wrote spots that belong to the old season.
                if (at >= resetMs) {
                    offlineClear.accept(id, at + 5000);
                    late[0]++;
                }
            }));
        }

        // These hold the counts of homes, grants and logout spots, in that order. They stay 0 if
        // reading the saved data fails, and seasonReset must return at least three entries.
        int[] local = {0, 0, 0};
        step(endedNumber, "the saved data",
                () -> System.arraycopy(TeleportData.get(server).seasonReset(), 0, local, 0, 3));

        // Players online now count as sent off for SENT_OFF_MS, so leaving within a minute makes
        // loggedOut return true.
        long until = now + SENT_OFF_MS;
        // This is a copy, so the loop and the reported count use one fixed list.
        ArrayList<ServerPlayer> online = new ArrayList<>(playersHere);
        for (ServerPlayer p : online) {
            UUID id = p.m_20148_();
            SENT_OFF.put(id, until);
            step(endedNumber, "moves in progress", () -> PlayerResets.forgetMoves(id));
        }
        step(endedNumber, "items owed", AccessChecks::forgetAllOwed);
        step(endedNumber, "cooldowns and /back", Teleports::forgetAll);
        step(endedNumber, "tpa requests", TeleportRequests::forgetAll);
        step(endedNumber, "landings", PendingLandings::forgetAll);
        step(endedNumber, "access", () -> AccessService.forgetAll(server));
        // Marks from an earlier reset are dropped here. New marks come only from onWiped after
        // this.
        PLACE_DUE.clear();

        BSPTeleport.LOGGER.info(
                "Season reset (season {} ended){}: {} home(s), {} access grant(s), {} logout spot(s), every cooldown and /back spot forgotten here; {} player(s) online; {} logout spot(s) written since emptied",
                endedNumber, where, local[0], local[1], local[2], online.size(), late[0]);
        return new Result(wipedNow, fallback, local[0], local[1], local[2], online.size(), late[0]);
    }

    /** Runs one step, logging a failure so later steps still run. */
    private static boolean step(int endedNumber, String what, Runnable r) {
        try {
            r.run();
            return true;
        } catch (RuntimeException e) {
            BSPTeleport.LOGGER.error(
                    "Season reset (season {} ended): forgetting {} failed: {}",
                    endedNumber, what, e.toString());
            return false;
        }
    }

    // ----- logins and logouts ----------------------------------------------------

    /**
     * Records a logout and tells whether the player was sent off by a recent
     * reset or is still due to be placed.
     */
    public static boolean loggedOut(UUID id) {
        long now = System.currentTimeMillis();
        LOGOUTS.put(id, now);
        // Pruning runs after the put, so the entry just written (age 0) is always kept.
        LOGOUTS.values().removeIf(at -> now - at > LOGOUT_MEMORY_MS);
        Long sent = SENT_OFF.remove(id);
        // && binds tighter than ||. The sent-off mark is removed either way and counts only if it
        // has not expired; otherwise a placement mark decides.
        return sent != null && sent >= now || placeDue(id);
    }

    /** Whether the player is still due to be placed at the spawn. */
    public static boolean placeDue(UUID id) {
        Long until = PLACE_DUE.get(id);
        // An expired mark is dropped.
        if (until != null && until < System.currentTimeMillis()) {
            PLACE_DUE.remove(id);
            return false;
        }
        return until != null;
    }

    /** Drops the player's mark to be placed. */
    public static void leaving(UUID id) {
        PLACE_DUE.remove(id);
    }

    /**
     * Called when a player's data was wiped by a reset: marks them to be
     * placed at the spawn, unless they just arrived by a landing.
     */
    public static void onWiped(ServerPlayer player, boolean newPlayer) {
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName() + (newPlayer ? " (never played)" : "");
        // A wipe uses up the sent-off mark whether or not the player is placed.
        SENT_OFF.remove(id);

        // Players who landed are not marked, so a later login does not move them to the spawn.
        if (PendingLandings.landedWithin(id, ARRIVAL_MS)) {
            BSPTeleport.LOGGER.info("Season reset: {} arrived by a landing; left where they landed",
                    name);
            return;
        }
        // The mark must be set before scheduling, because settle does nothing for a player who is
        // not due.
        PLACE_DUE.put(id, System.currentTimeMillis() + PLACE_DUE_MS);
        Teleports.forget(id);

        Scheduler.later(PLACE_DELAY_TICKS, () -> settle(player));

        BSPTeleport.LOGGER.info("Season reset: {} starts the new season at the network spawn", name);
    }

    /** Places a player who left before they were placed. */
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && placeDue(player.m_20148_())) {
            BSPTeleport.LOGGER.info("Season reset: {} left before they were placed; placing them now",
                    player.m_36316_().getName());
            Scheduler.later(PLACE_DELAY_TICKS, () -> settle(player));
        }
    }

    /** Reloads the player's data and places them, if they are still here and due. */
    static void settle(ServerPlayer player) {
        UUID id = player.m_20148_();
        // If the player is gone or no longer due, the mark is left as it is and nothing is
        // reloaded.
        if (player.m_9232_() || player.m_213877_() || !placeDue(id)) return;

        Teleports.forget(id);
        Storage.reloadHomes(player);
        AccessService.onNotice(player.f_8924_, id.toString());

        // The network spawn first, then this server's own spawn point.
        Position spot = NetworkSpawn.position(player.f_8924_);
        if (spot == null) spot = NetworkSpawn.localSpot(player.f_8924_);
        // The mark is dropped when there is no spot, the spot is local, or the m_21224_ check
        // holds. Otherwise it stays, so a later loggedOut or login still reports the player as due
        // until PLACE_DUE_MS runs out.
        if (spot == null || spot.isLocal() || player.m_21224_()) {
            PLACE_DUE.remove(id);
        }
        if (spot == null) {
            BSPTeleport.LOGGER.warn("Season reset: no network spawn warp and no spawn point here; {} stays where they are",
                    player.m_36316_().getName());
        }
        // The placer runs even when no spot was found.
        placer.accept(player);
    }

    /** Settles a player right now. */
    public static void settleNow(ServerPlayer player) {
        settle(player);
    }
}
