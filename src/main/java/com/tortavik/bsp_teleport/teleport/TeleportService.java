package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.api.WarpInfo;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.BspInventorySync;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.ApiSnapshot;
import com.tortavik.bsp_teleport.mixin.ServerGamePacketListenerAccessor;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.ProxyMessenger;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.util.Scheduler;
import com.tortavik.bsp_teleport.util.Sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Moves players within this server, or hands them to another one. */
public final class TeleportService implements BspTeleportApi {

    public static final TeleportService INSTANCE = new TeleportService();

    private TeleportService() {}

    @Override
    public String serverName() {
        return TeleportConfig.serverName();
    }

    /** When each player logged in. */
    private static final Map<UUID, Long> LOGIN_AT = new HashMap<>();

    /** Players who already have a deferred move scheduled, so repeated requests do not stack. */
    private static final Set<UUID> WAITING = new HashSet<>();

    /** When each player's client first sent a movement packet after login. */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    /** How long to wait for the client to become ready before falling back to the login time. */
    static final long READY_TIMEOUT_MS = 60_000;

    static final long READY_POLL_MS = 500;

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // A repeat login overwrites the earlier time.
        LOGIN_AT.put(event.getEntity().m_20148_(), System.currentTimeMillis());

        // A player who logs in standing in a portal's field is marked so the portal does not fire for them at once.
        if (event.getEntity() instanceof ServerPlayer player && Portals.markLogin(player))
            BSPTeleport.LOGGER.info("{} logged in inside a portal's field; it will not fire for them until they step off",
                    player.m_36316_().getName());

        // Let the portal code step the freshly logged-in player out of any field they landed in.
        if (event.getEntity() instanceof ServerPlayer player)
            Portals.stepOutAfterLogin(player);
    }

    /** When a player logged in, or null if this server did not see the login. */
    @Nullable
    public static Long loginAt(UUID player) {
        return LOGIN_AT.get(player);
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // All four per-player entries are dropped together. This keeps the size check in
        // watchReady valid and stops held or deferred moves from outliving the session.
        LOGIN_AT.remove(event.getEntity().m_20148_());
        READY_AT.remove(event.getEntity().m_20148_());
        DEPARTING.remove(event.getEntity().m_20148_());
        WAITING.remove(event.getEntity().m_20148_());
    }

    /**
     * Holds back a cross-server move made too soon after login, and reschedules it once the player may leave.
     *
     * @return whether the move was deferred, so there is nothing for the caller to do.
     */
    private static boolean deferWhileFresh(ServerPlayer player, String server, boolean placing, Runnable departure) {
        int gap = TeleportConfig.getOr(TeleportConfig.SWITCH_GAP_SECONDS, 3);

        // Placements wait at least the place gap.
        if (placing) gap = Math.max(gap, TeleportConfig.getOr(TeleportConfig.PLACE_GAP_SECONDS, 10));

        var at = LOGIN_AT.get(player.m_20148_());
        // Untracked is a login we did not see happen; gap 0 is the config saying not to guard at all.
        if (gap <= 0 || at == null || !player.f_8924_.m_130010_()) return false;

        long wait = switchWait(System.currentTimeMillis(), at, readyAt(player), gap);

        // Ready and past the gap: go now.
        if (wait <= 0) return false;

        // A deferred move is already scheduled for this player.
        if (!WAITING.add(player.m_20148_())) return true;

        // Before the client is ready the wait is only a poll interval, so show the full gap instead.
        long shown = READY_AT.containsKey(player.m_20148_()) ? wait : gap * 1000L;
        player.m_5661_(
                Component.m_237110_("message.bsp_teleport.leaving_in",
                        server, (shown + 999) / 1000), true);

        // This converts ms to ticks at 50 ms each and adds one, so the truncating division never
        // fires early. For example, a 500 ms poll gives 11 ticks (550 ms), and 1020 ms gives 21
        // ticks.
        Scheduler.later((int) (wait / 50) + 1, () -> {
            // The flag is cleared before the retry, because the retry passes through this method
            // again and must be able to schedule another wait if the player is still too fresh.
            WAITING.remove(player.m_20148_());
            if (!player.m_9232_() && !player.m_213877_()) departure.run();
        });
        return true;
    }

    /**
     * How long a move to another server made soon after joining has to wait.
     *
     * @return 0 to go now, else the ms to wait; while the client is not yet ready (up to the timeout), the short
     *     poll interval.
     */
    static long switchWait(long now, long loginAt, @Nullable Long readyAt, int gapSeconds) {
        // Until the client has sent a movement packet, the caller polls every 500 ms, for up to 60
        // s after login. After that the gap counts from login instead. For example, with login at
        // 0, no ready time, now at 61000 and gap 3, this returns max(0, 3000 - 61000) = 0, so the
        // player goes now.
        if (readyAt == null && now - loginAt < READY_TIMEOUT_MS) return READY_POLL_MS;

        long from = readyAt != null ? readyAt : loginAt;
        // The gap counts from the ready time when there is one. For example, with ready at 2000,
        // gap 3 and now at 4000, the wait is 2000 + 3000 - 4000 = 1000 ms.
        return Math.max(0, from + gapSeconds * 1000L - now);
    }

    /** When the player's client was first seen sending a movement packet, or null if not yet. */
    @Nullable
    private static Long readyAt(ServerPlayer player) {
        return READY_AT.get(player.m_20148_());
    }

    /** Records, per player, the moment their client first sends a movement packet. */
    private static void watchReady() {
        // Every tracked player is already ready; this runs on every server tick.
        if (LOGIN_AT.size() == READY_AT.size()) return;

        var mc = ServerLifecycleHooks.getCurrentServer();
        if (mc == null) return;

        long now = System.currentTimeMillis();
        for (UUID id : LOGIN_AT.keySet()) {
            if (READY_AT.containsKey(id)) continue;

            var p = mc.m_6846_().m_11259_(id);
            if (p == null || !(p.f_8906_ instanceof ServerGamePacketListenerAccessor c)) continue;

            // Readiness is stamped once, on the first tick that sees a non-zero count, so the
            // ready time is only accurate to a tick.
            if (c.bsp_teleport$receivedMovePacketCount() > 0) READY_AT.put(id, now);
        }
    }

    /** Players currently being placed; their moves leave no back point and wait the place gap. */
    private static final Set<UUID> PLACING = new HashSet<>();

    /** Teleport a player as a placement rather than a deliberate move. */
    public boolean place(ServerPlayer player, Destination destination) {
        PLACING.add(player.m_20148_());
        try { return teleport(player, destination); }
        finally { PLACING.remove(player.m_20148_()); }
    }

    /** Send a player to another server as a placement rather than a deliberate move. */
    public boolean placeOnServer(ServerPlayer player, String server) {
        PLACING.add(player.m_20148_());
        try { return sendToServer(player, server); }
        finally { PLACING.remove(player.m_20148_()); }
    }

    @Override
    public boolean teleport(ServerPlayer player, Destination destination) {
        if (player.m_21224_() || player.m_9232_()) return false;

        boolean placing = PLACING.contains(player.m_20148_());
        // Placements are not deliberate moves, so they leave no back point.
        if (!placing) Teleports.recordBack(player);

        // Local moves need no network handle, so they are handled before the null check. The back
        // point has already been recorded.
        if (!leavesServer(destination)) return moveHere(player, destination);
        if (player.f_8906_ == null) return false;

        // The retry uses the captured flag, not PLACING, because the finally in place or
        // placeOnServer has already cleared PLACING by the time the scheduled retry runs.
        if (deferWhileFresh(player, destination.server(), placing, () -> {
            // Retry as the same kind of move.
            if (placing) place(player, destination);
            else teleport(player, destination);
        })) return true;

        UUID uuid = player.m_20148_();
        // Without the shared store, and unless the region guard announces the landing, the destination server
        // decides where they land.
        if (!Storage.enabled() && !RegionGuard.announceLanding(uuid, destination)) BSPTeleport.LOGGER.warn(
                "No shared store: {} is sent to '{}' but will land wherever that server puts them",
                player.m_36316_().getName(), destination.server());

        if (!destination.message().isEmpty())
            player.m_5661_(Component.m_237113_(destination.message()), false);

        // Store the pending destination, then hand the player off.
        Storage.savePending(uuid, destination, () -> leave(player, destination.server()));
        return true;
    }

    /** Send the player to another server. */
    @Override
    public boolean sendToServer(ServerPlayer player, String server) {
        // An empty server name is refused.
        if (player.f_8906_ == null || server.isEmpty()) return false;
        if (player.m_9232_() || TeleportConfig.singlePlayer()) return false;

        boolean placing = PLACING.contains(player.m_20148_());
        // Placements leave no back point.
        if (!placing) Teleports.recordBack(player);

        if (deferWhileFresh(player, server, placing, () -> {
            if (placing) placeOnServer(player, server);
            else sendToServer(player, server);
        })) return true;

        leave(player, server);
        return true;
    }

    /** Send every connected player to {@code server}; returns how many were sent. */
    @Override
    public int sendAllToServer(String server) {
        var mc = ServerLifecycleHooks.getCurrentServer();
        if (mc == null) return 0;

        int sent = 0;
        // The loop works on a copy, so players leaving mid-loop do not disturb it. Deferred sends
        // also return true, so they are counted.
        for (ServerPlayer player : new ArrayList<>(mc.m_6846_().m_11314_()))
            if (sendToServer(player, server)) sent++;
        return sent;
    }

    @Override
    public boolean publish(String channel, String payload) {
        return Messenger.publishCustom(channel, payload);
    }

    @Override
    public void subscribe(String channel, BiConsumer<String, String> handler) {
        Messenger.subscribeCustom(channel, handler);
    }

    @Override
    public boolean messagingAvailable() {
        return Messenger.enabled();
    }

    @Override
    public List<WarpInfo> warps() {
        return ApiSnapshot.warps();
    }

    @Override
    public Optional<Destination> spawn(String server) {
        return ApiSnapshot.spawn(server);
    }

    /** Hand the player to the proxy, after holding them in place for a few ticks when configured. */
    private static void leave(ServerPlayer player, String server) {
        // They may have disconnected while the move was deferred.
        if (player.m_9232_()) return;

        int hold = TeleportConfig.getOr(TeleportConfig.DEPARTURE_HOLD_TICKS, 20);
        if (hold > 0 && player.f_8924_.m_130010_()
                && !DEPARTING.containsKey(player.m_20148_())) {
            // The server tick keeps them at this position until the hold runs out.
            DEPARTING.put(player.m_20148_(), new Departure(player, server, player.m_20182_(), hold));
            player.m_20256_(Vec3.f_82478_);
            // Tell the client it is departing.
            BandPackets.sendDeparting(player, hold + 40);
            return;
        }

        // This player is already held, and the tick loop will send them on. Calling go here as
        // well would make the trip twice.
        if (DEPARTING.containsKey(player.m_20148_())) return;
        go(player, server);
    }

    private record Departure(ServerPlayer player, String server, Vec3 at, int ticks) {}

    /**
     * A concurrent map lets the tick loop and finishDepartures remove and replace entries while
     * iterating over entrySet.
     */
    private static final Map<UUID, Departure> DEPARTING = new ConcurrentHashMap<>();

    /**
     * This drops the hold without sending the player on.
     */
    public static void forgetDeparture(UUID id) {
        DEPARTING.remove(id);
    }

    /** Whether this player is being held before leaving. */
    public static boolean isDeparting(ServerPlayer player) {
        return DEPARTING.containsKey(player.m_20148_());
    }

    /** Send every held player on at once. */
    public static void finishDepartures() {
        for (var e : DEPARTING.entrySet()) {
            // The entry is removed before go, so the tick loop cannot send the same player again.
            DEPARTING.remove(e.getKey());
            go(e.getValue().player(), e.getValue().server());
        }
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so this work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        watchReady();
        if (DEPARTING.isEmpty()) return;

        for (var e : DEPARTING.entrySet()) {
            var departure = e.getValue();
            var player = departure.player();

            // Logged off, removed or dead while they waited.
            if (player.m_9232_() || player.m_213877_() || player.m_21224_()) {
                DEPARTING.remove(e.getKey());
                continue;
            }

            // Pull them back if they moved during the hold.
            if (player.m_20182_().m_82557_(departure.at()) > 1.0e-4) {
                player.f_8906_.m_9774_(departure.at().f_82479_, departure.at().f_82480_, departure.at().f_82481_,
                        player.m_146908_(), player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0;
            }

            // The hold counts down one per server tick. With the default hold of 20, go runs at
            // the end of the 20th tick after leave stored the entry. Records are immutable, so
            // each tick stores a fresh one.
            if (departure.ticks() <= 1) {
                DEPARTING.remove(e.getKey());
                go(player, departure.server());
            } else {
                DEPARTING.put(e.getKey(), new Departure(player, departure.server(), departure.at(),
                        departure.ticks() - 1));
            }
        }
    }

    /** Dismount the player, prepare the transfer and ask the proxy to connect them to the server. */
    private static void go(ServerPlayer player, String server) {
        if (player.m_9232_()) return;

        dismount(player);

        BspCore.beginTransfer(player);
        BspInventorySync.beginTransfer(player, server);
        SeasonResets.leaving(player.m_20148_());

        // Only a trip the proxy was asked to make is charged.
        if (ProxyMessenger.connect(player, server)) PaidTrips.asked(player);
    }

    /** Whether a destination moves the player to another server. */
    public static boolean leavesServer(Destination destination) {
        // A destination on this server is handled here.
        return destination.crossServer() && !destination.server().equalsIgnoreCase(TeleportConfig.serverName())
                // In single player there is no other server.
                && !TeleportConfig.singlePlayer();
    }

    private static void dismount(ServerPlayer player) {
        player.m_8127_();
        // A copy is used because dismounting each passenger changes the passenger list.
        for (Entity passenger : new ArrayList<>(player.m_20197_())) passenger.m_8127_();
    }

    /** Move the player within this server. */
    static boolean moveHere(ServerPlayer player, Destination destination) {
        ServerLevel level = levelOf(player.f_8924_, destination.world());
        if (level == null) {
            BSPTeleport.LOGGER.warn("Cannot land {}: world '{}' does not exist here",
                    player.m_36316_().getName(), destination.world());
            return false;
        }

        // Only use the destination's facing when it was authored to have one; otherwise keep
        // the player's own look so the arrival doesn't snap their yaw/pitch to the defaults.
        float yaw = destination.hasFacing() ? destination.yaw() : player.m_146908_();
        float pitch = destination.hasFacing() ? destination.pitch() : player.m_146909_();

        dismount(player);

        // Clear built-up fall before the move so it cannot hurt on arrival.
        player.f_19789_ = 0.0F;
        player.m_8999_(level, destination.x(), destination.y(), destination.z(), yaw, pitch);
        player.f_19789_ = 0.0F;

        // Mark them if they arrived inside a portal's field.
        Portals.markIfInField(player);

        protect(player, destination.protect());

        Sounds.arrived(player);

        if (!destination.message().isEmpty())
            player.m_5661_(Component.m_237113_(destination.message()), false);
        return true;
    }

    /**
     * Makes the player briefly invulnerable after arriving. A negative request uses the configured default; the
     * seconds are converted to ticks for the scheduler.
     */
    static void protect(ServerPlayer player, int requested) {
        // A request of 0 means no protection even when a default is configured. For example, a
        // request of -1 with a configured 5 gives 5 * 20 = 100 ticks.
        int seconds = requested >= 0 ? requested : TeleportConfig.getOr(TeleportConfig.INVULNERABLE_SECONDS, 0);
        // Players already invulnerable are left alone, so a flag we did not set is never cleared.
        if (seconds <= 0 || player.m_20147_()) return;

        player.m_20331_(true);
        Scheduler.later(seconds * 20, () -> {
            if (!player.m_213877_()) player.m_20331_(false);
        });
    }

    @Nullable
    public static ServerLevel levelOf(MinecraftServer server, String world) {
        ResourceLocation id = ResourceLocation.m_135820_(world);
        // A world id that does not parse gives null instead of a level lookup.
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /** All world/dimension ids available on this server. */
    public static List<String> worldIds(MinecraftServer server) {
        List<String> ids = new ArrayList<>();
        for (ResourceKey<Level> key : server.m_129784_()) ids.add(key.m_135782_().toString());
        return ids;
    }
}
