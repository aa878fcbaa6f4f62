package com.tortavik.bsp_teleport.teleport;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Watches paid cross-server moves and refunds those that never happen.
 */
public final class PaidTrips {
    private PaidTrips() {}

    private record Trip(ServerPlayer player, com.tortavik.bsp_teleport.access.AccessChecks.Paid paid,
                        String server, long since, boolean asked, @Nullable Runnable undo) {}

    /**
     * One trip per player. A new watch replaces the old trip.
     */
    private static final java.util.Map<UUID, Trip> TRIPS = new java.util.HashMap<>();

    /**
     * How long a trip may wait after the proxy was asked before it counts as failed.
     */
    static final long ASKED_TIMEOUT_MS = 45_000;

    /**
     * How long a trip may wait for the proxy to be asked before it counts as failed.
     */
    static final long UNASKED_TIMEOUT_MS = 60_000;

    /**
     * How long after the ask a replaced trip must have waited before it is refunded.
     */
    static final long RETRY_AFTER_MS = 5_000;

    public static void watch(ServerPlayer player, @Nullable com.tortavik.bsp_teleport.access.AccessChecks.Paid paid, String server, @Nullable Runnable undo) {
        // Nothing is watched when nothing was paid.
        if (paid == null || paid.nothing()) return;
        long now = System.currentTimeMillis();
        Trip old = TRIPS.put(player.m_20148_(), new Trip(player, paid, server, now, false, undo));
        // A new paid move replaces the old one; the old one is refunded only if
        // the proxy was asked for it at least RETRY_AFTER_MS ago
        if (old != null && old.asked() && now - old.since() >= RETRY_AFTER_MS) {
            com.tortavik.bsp_teleport.BSPTeleport.LOGGER
                    .info("{}'s paid move to '{}' did not happen (they paid for another from here)",
                            player.m_36316_().getName(), old.server());
            com.tortavik.bsp_teleport.access.AccessChecks.refund(player.f_8924_, old.paid(), player);
        }
    }

    /**
     * Marks the player's trip as asked of the proxy and restarts its clock.
     */
    public static void asked(ServerPlayer player) {
        Trip t = TRIPS.get(player.m_20148_());
        if (t != null) {
            // since now runs from the ask, so ASKED_TIMEOUT_MS counts from this moment.
            TRIPS.put(player.m_20148_(), new Trip(t.player(), t.paid(), t.server(), System.currentTimeMillis(), true, t.undo()));
        }
    }

    /**
     * Stops watching the player's trip, without a refund.
     */
    public static void forget(UUID id) {
        TRIPS.remove(id);
    }

    /**
     * Ends the trip on logout; it fails and is refunded only if the proxy had
     * not been asked yet.
     */
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // A trip already asked of the proxy is dropped on logout without a refund.
        Trip t = TRIPS.remove(event.getEntity().m_20148_());
        if (t != null && !t.asked()) {
            com.tortavik.bsp_teleport.BSPTeleport.LOGGER
                    .info("{} left before their paid move to '{}' started",
                            t.player().m_36316_().getName(), t.server());
            fail(t, null);
        }
    }

    /**
     * Gives the player anything still owed to them.
     */
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            com.tortavik.bsp_teleport.access.AccessChecks.giveOwed(player);
        }
    }

    /**
     * A private counter, advanced only while trips exist, so checks run on every 20th tick that
     * has trips, not on server tick multiples.
     */
    private static int ticks;

    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || TRIPS.isEmpty()) return;
        // check every 20 ticks
        if (++ticks % 20 != 0) return;
        long now = System.currentTimeMillis();
        // The clock runs from the ask once the proxy was asked, else from payment
        java.util.Iterator<java.util.Map.Entry<UUID, Trip>> it = TRIPS.entrySet().iterator();
        while (it.hasNext()) {
            Trip t = it.next().getValue();
            // For example, a trip asked at time t fails at t + 45000 ms; one never asked fails
            // 60000 ms after payment.
            if (now - t.since() < (t.asked() ? ASKED_TIMEOUT_MS : UNASKED_TIMEOUT_MS)) continue;
            // Removed through the iterator before fail() runs, so the map stays usable during the
            // loop.
            it.remove();
            boolean here = !t.player().m_9232_() && !t.player().m_213877_();
            com.tortavik.bsp_teleport.BSPTeleport.LOGGER
                    .info("{}'s paid move to '{}' did not happen ({})",
                            t.player().m_36316_().getName(), t.server(),
                            t.asked() ? "still here after the proxy was asked" : "the switch never started");
            // The refund goes to the player directly only while they are still here; otherwise
            // null is passed.
            fail(t, here ? t.player() : null);
        }
    }

    /**
     * Runs the trip's undo action, if any, and refunds the payment.
     */
    private static void fail(Trip t, @Nullable ServerPlayer online) {
        // The undo runs before the refund.
        if (t.undo() != null) t.undo().run();
        com.tortavik.bsp_teleport.access.AccessChecks.refund(t.player().f_8924_, t.paid(), online);
    }

    public static void clear() { TRIPS.clear(); }

    // ---- test hooks ----

    public static boolean watching(ServerPlayer player) { return TRIPS.containsKey(player.m_20148_()); }

    public static void agedForTest(ServerPlayer player, long ms) {
        Trip t = TRIPS.get(player.m_20148_());
        if (t != null) TRIPS.put(player.m_20148_(), new Trip(t.player(), t.paid(), t.server(), t.since() - ms, t.asked(), t.undo()));
    }

    /** Ages a trip and drives the real tick handler over it. */
    public static void expireForTest(ServerPlayer player, long ms) {
        Trip t = TRIPS.get(player.m_20148_());
        if (t != null) TRIPS.put(player.m_20148_(), new Trip(t.player(), t.paid(), t.server(), t.since() - ms, t.asked(), t.undo()));
        // advance to the next check boundary so the real modulus path runs
        ticks = 19;
        onServerTick(new net.minecraftforge.event.TickEvent.ServerTickEvent(
                net.minecraftforge.event.TickEvent.Phase.END, () -> true,
                t == null ? null : t.player().f_8924_));
    }
}
