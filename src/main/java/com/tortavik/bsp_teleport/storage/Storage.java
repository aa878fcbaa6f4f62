package com.tortavik.bsp_teleport.storage;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.data.ApiSnapshot;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.teleport.NetworkSpawn;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Everything that touches MySQL, kept off the main thread: a single worker reads and writes,
 * results come back to the server thread to put them in memory.
 *
 * Writes that other servers must see are followed by a message through the Messenger.
 */
public final class Storage {

    /**
     * store and worker are set together at start and cleared together at stop. store != null is
     * the test for MySQL mode everywhere here.
     */
    @Nullable private static MySqlStore store;
    @Nullable private static ExecutorService worker;
    /**
     * volatile because the worker thread writes it when a write fails, while the server thread
     * reads it.
     */
    private static volatile String status = "local";

    private Storage() {}

    /** True when data is kept across servers (MySQL). */
    public static boolean enabled() { return store != null; }

    public static String status() { return status; }

    /** The status, with the warp count when MySQL is in use. */
    public static String status(MinecraftServer server) {
        // The warp count comes from memory, not from a query.
        return store == null ? status : status + ", " + TeleportData.get(server).warps().size() + " warps";
    }

    // --- boot ---

    /** Every RELOAD_TICKS ticks the server reloads what other servers may have changed. */
    private static final int RELOAD_TICKS = 6_000;

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts. At the usual 20 ticks per second, 6,000 ticks is every 5
        // minutes.
        if (event.phase != TickEvent.Phase.END || store == null) return;
        // Reloads only when this value is an exact multiple of RELOAD_TICKS.
        if (event.getServer().m_129921_() % RELOAD_TICKS != 0) return;
        reloadWarps(event.getServer());
        reloadSpawns();
        reloadPortals(event.getServer());
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // Without MySQL, store stays null. Every write here is then dropped, and most reads return
        // without calling back.
        if (!TeleportConfig.mysql()) {
            // Portals come from the world save.
            Portals.checkOwnRows(event.getServer(), Portals.rows());
            status = "local (world save)";
            if (TeleportConfig.singlePlayer()) {
                status = "this world's save (single player)";
                BSPTeleport.LOGGER.info("Single player: network features off (no MySQL, Redis or proxy, whatever the config says)");
            }
            return;
        }

        MySqlStore s = new MySqlStore(
            NetworkConfig.DB_HOST.get(),
            NetworkConfig.DB_PORT.get(),
            NetworkConfig.DB_DATABASE.get(),
            NetworkConfig.DB_USER.get(),
            NetworkConfig.DB_PASSWORD.get(),
            NetworkConfig.DB_TABLE_PREFIX.get(),
            NetworkConfig.DB_SSL.get()
        );
        store = s;
        // A single thread runs tasks in the order they were queued. A read queued after a write
        // sees that write. As a daemon, the thread does not keep the JVM alive.
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "BSP-Teleport storage");
            t.setDaemon(true);
            return t;
        });
        status = "mysql: connecting to " + s.describe();

        MinecraftServer server = event.getServer();
        // Create the tables AND load them on the worker.
        run(() -> {
            s.init();
            // Drops landings older than the landing window.
            s.deleteOldPending(TeleportConfig.<Integer>getOr(TeleportConfig.LANDING_SECONDS, 120) * 1000L);
            return new Loaded(s.loadWarps(), s.loadSpawn(TeleportConfig.serverName()), s.loadPortals(), s.loadSpawns());
        }, loaded -> {
            TeleportData data = TeleportData.get(server);
            data.replaceWarps(loaded.warps());
            // A null spawn keeps the one already in memory.
            if (loaded.spawn() != null) data.setSpawn(loaded.spawn());
            Portals.replaceRows(loaded.portals());
            ApiSnapshot.replaceSpawns(loaded.spawns());
            status = "mysql: connected to " + s.describe();
            // Queued only after the first load succeeded, so these reads run behind it on the
            // worker.
            reloadAccessSettings();
            reloadAccessCounts();
            BSPTeleport.LOGGER.info("Storage ready: {}, {} warps", status, loaded.warps().size());
        }, e -> status = "mysql: FAILED, " + e.getMessage());
    }

    private record Loaded(List<Warp> warps, @Nullable Position spawn, List<PortalRow> portals, Map<String, Position> spawns) {}

    public static void onServerStopping(ServerStoppingEvent event) {
        ExecutorService w = worker;
        MySqlStore s = store;
        // Cleared before the shutdown, so no new work can be queued behind the close.
        store = null;
        worker = null;
        if (w == null) return;
        // Closes the store after the work already queued.
        w.execute(() -> { if (s != null) s.close(); });
        w.shutdown();
        try {
            // Waits at most 5 seconds. The result is ignored, and work still running after that is
            // left to the daemon thread.
            w.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- players ---

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || store == null) return;
        MySqlStore s = store;
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();

        // The user row is read BEFORE recording that the player is here: no row = new to the network.
        run(() -> {
            MySqlStore.UserRow before = s.loadUser(uuid);
            s.touchUser(uuid, name, TeleportConfig.serverName());
            return new UserLoad(before, s.loadHomes(uuid), before == null);
        }, load -> {
            if (load.newToNetwork()) NetworkSpawn.markNewToNetwork(uuid);
            TeleportData data = TeleportData.get(player.f_8924_);
            data.replaceHomes(uuid, load.homes());
            if (load.user() != null) {
                Teleports.restore(uuid, load.user().cooldownUntil(), load.user().back());
                data.setIgnoring(uuid, load.user().ignoring());
            }
        }, null);
    }

    /** On-demand read of another player's data by name: they may be on another server. */
    public static void lookup(String name, Consumer<Lookup> then) {
        MySqlStore s = store;
        // Without MySQL, then is never called (spawnOf calls it with null instead).
        if (s == null) return;
        run(() -> {
            MySqlStore.UserRow user = s.findUser(name);
            // then gets null both for an unknown name and for a failed read.
            return user == null ? null
                : new Lookup(user.uuid(), user.name(), user.offline(), s.loadHomes(user.uuid()));
        }, then, e -> then.accept(null));
    }

    public record Lookup(UUID uuid, String name, @Nullable Position offline, List<Home> homes) {}

    /** Every public home with its owner, read from MySQL. */
    public static void publicHomes(Consumer<List<PublicHome>> then) {
        MySqlStore s = store;
        if (s == null) return;
        run(() -> {
            List<PublicHome> out = new ArrayList<>();
            for (MySqlStore.PublicHome p : s.loadPublicHomes()) {
                out.add(new PublicHome(p.owner(), p.ownerName(), p.home()));
            }
            return out;
        }, then, e -> then.accept(List.of()));
    }

    public record PublicHome(UUID owner, String ownerName, Home home) {}

    private record UserLoad(@Nullable MySqlStore.UserRow user, List<Home> homes, boolean newToNetwork) {}

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (store == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Clears memory only: the homes stay in MySQL.
        TeleportData.get(player.f_8924_).forgetHomes(player.m_20148_());
    }

    /** Saves a player's last spot. */
    public static void offlineSet(UUID uuid, Position where) {
        submit(s -> s.saveOffline(uuid, where));
    }

    /** The ignore setting changed: persists it. */
    public static void ignoringSet(UUID uuid, boolean ignoring) {
        submit(s -> s.saveIgnoring(uuid, ignoring));
    }

    /** Reloads a player's homes from MySQL. */
    public static void reloadHomes(ServerPlayer player) {
        MySqlStore s = store;
        if (s == null) return;
        UUID uuid = player.m_20148_();
        run(() -> s.loadHomes(uuid), homes -> TeleportData.get(player.f_8924_).replaceHomes(uuid, homes), null);
    }

    /** Reloads the warps from MySQL. */
    public static void reloadWarps(MinecraftServer server) {
        MySqlStore s = store;
        if (s == null) return;
        run(s::loadWarps, warps -> TeleportData.get(server).replaceWarps(warps), null);
    }

    /** Reloads every server's spawn from MySQL. */
    public static void reloadSpawns() {
        MySqlStore s = store;
        if (s == null) return;
        run(s::loadSpawns, ApiSnapshot::replaceSpawns, null);
    }

    /** Writes a home, then tells the other servers. */
    public static void homeSaved(UUID owner, Home home) {
        submit(s -> s.saveHome(owner, home), () -> Messenger.homesChanged(owner));
    }

    public static void homeDeleted(UUID owner, String name) {
        submit(s -> s.deleteHome(owner, name), () -> Messenger.homesChanged(owner));
    }

    /** Reloads the portals from MySQL. */
    public static void reloadPortals(MinecraftServer server) {
        MySqlStore s = store;
        if (s == null) return;
        run(s::loadPortals, Portals::replaceRows, null);
    }

    // --- access ---

    /** Reads one player's access grants on the worker; the caller may wait on the future. Null without MySQL. */
    @Nullable
    public static Future<List<AccessGrant>> loadAccessNow(UUID uuid) {
        MySqlStore s = store;
        ExecutorService w = worker;
        // Callers must handle null: there is no MySQL, or the worker is stopping.
        if (s == null || w == null) return null;
        try {
            return w.submit(() -> s.loadAccess(uuid));
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /** Reads one player's access grants: the read runs on the worker, the consumer runs on the server thread. */
    public static void loadAccess(UUID uuid, Consumer<List<AccessGrant>> then) {
        MySqlStore s = store;
        if (s == null) return;
        run(() -> s.loadAccess(uuid), then, null);
    }

    public static void accessSaved(AccessGrant grant) {
        submit(s -> s.saveAccess(grant), () -> Messenger.accessChanged(grant.player().toString()));
    }

    public static void accessDeleted(UUID uuid, AccessGrant.Kind kind, String target) {
        submit(s -> s.deleteAccess(uuid, kind, target), () -> Messenger.accessChanged(uuid.toString()));
    }

    public static void tokenSaved(TokenAssignment token) {
        submit(s -> s.saveToken(token), () -> Messenger.accessChanged(""));
    }

    public static void tokenDeleted(int token) {
        submit(s -> s.deleteToken(token), () -> Messenger.accessChanged(""));
    }

    public static void restrictedSet(String server, boolean on) {
        submit(s -> s.setRestricted(server, on), () -> Messenger.accessChanged(""));
    }

    /** Reloads the token assignments and restricted servers into AccessService. */
    public static void reloadAccessSettings() {
        MySqlStore s = store;
        if (s == null) return;
        run(() -> new AccessSettings(s.loadTokens(), s.loadRestrictedServers()),
            loaded -> AccessService.replaceSettings(loaded.tokens(), loaded.servers()),
            null);
    }

    /** Reloads the access counts, as of now, into AccessService. */
    public static void reloadAccessCounts() {
        MySqlStore s = store;
        if (s == null) return;
        // The time is taken on the worker, when the read actually runs, not when it was queued.
        run(() -> s.loadAccessCounts(System.currentTimeMillis()), AccessService::replaceCounts, null);
    }

    /** One server's spawn, straight from MySQL; null without MySQL or on a failed read. */
    public static void spawnOf(String server, Consumer<Position> then) {
        MySqlStore s = store;
        if (s == null) {
            then.accept(null);
            return;
        }
        run(() -> s.loadSpawn(server), then, e -> then.accept(null));
    }

    private record AccessSettings(List<TokenAssignment> tokens, List<String> servers) {}

    /** A MySQL write, run on the worker. */
    private interface Work {
        void run(MySqlStore db) throws Exception;
    }

    /** Writes a portal, then tells the other servers. */
    public static void portalSaved(PortalRow row) {
        submit(s -> s.savePortal(row), Messenger::portalsChanged);
    }

    public static void portalDeleted(String id) {
        submit(s -> s.deletePortal(id), Messenger::portalsChanged);
    }

    public static void warpSaved(Warp warp) {
        submit(s -> s.saveWarp(warp), Messenger::warpsChanged);
    }

    public static void warpDeleted(String name) {
        submit(s -> s.deleteWarp(name), Messenger::warpsChanged);
    }

    /**
     * Erases a player's data from MySQL, then tells the other servers and runs {@code done};
     * {@code failed} gets the error if the write fails.
     */
    public static void forgetPlayer(UUID uuid, long cutoffMs, @Nullable String rejoinName, boolean fresh,
                                    Runnable done, Consumer<Exception> failed) {
        // Read on the caller's thread, before the task is queued.
        String server = TeleportConfig.serverName();
        submit(s -> s.forgetPlayer(uuid, cutoffMs, rejoinName, server, fresh),
            () -> {
                Messenger.homesChanged(uuid);
                Messenger.accessChanged(uuid.toString());
                done.run();
            },
            failed);
    }

    /**
     * Season reset in the database for the season that ended. If the database was already wiped
     * for it, nothing is sent to the other servers and {@code done} is not run.
     */
    public static void seasonReset(int endedSeason, long cutoffMs, Runnable done, Consumer<Exception> failed) {
        String server = TeleportConfig.serverName();
        // Lets the worker tell the callback whether anything was wiped.
        boolean[] did = {false};
        submit(s -> {
                int[] n = s.seasonReset(endedSeason, cutoffMs, server);
                // null means this season was already wiped. The callback then does nothing. Index
                // order of n follows the log line below.
                if (n == null) {
                    BSPTeleport.LOGGER.info("Season reset (season {} ended): the database was already wiped for it", endedSeason);
                    return;
                }
                did[0] = true;
                BSPTeleport.LOGGER.info("Season reset: {} home(s), {} access grant(s), {} waiting landing(s) deleted "
                        + "from the database; {} player(s)' cooldown, /back and logout spot emptied",
                    n[0], n[1], n[2], n[3]);
            },
            () -> {
                if (!did[0]) return;
                Messenger.homesWiped();
                Messenger.accessChanged("");
                done.run();
            },
            failed);
    }

    /** Clears a player's stored logout spot. */
    public static void clearOffline(UUID uuid, long writtenMs) {
        submit(s -> s.clearOffline(uuid, writtenMs));
    }

    public static void wipeHomes() {
        submit(MySqlStore::deleteAllHomes);
    }

    /** The shared spawn changed: broadcast to the others. */
    public static void spawnSaved(Position spawn) {
        // serverName is read on the worker, at write time.
        submit(s -> s.saveSpawn(TeleportConfig.serverName(), spawn), Messenger::warpsChanged);
    }

    // --- teleport state ---

    public static void cooldownSet(UUID uuid, long until) {
        submit(s -> s.saveCooldown(uuid, until));
    }

    public static void backSet(UUID uuid, Position back) {
        submit(s -> s.saveBack(uuid, back));
    }

    /** Saves a landing for another server; {@code then} runs once it is written (or attempted), at once without MySQL. */
    public static void savePending(UUID uuid, Destination destination, Runnable then) {
        MySqlStore s = store;
        if (s == null) {
            then.run();
            return;
        }
        run(() -> {
            s.savePending(uuid, destination);
            return Boolean.TRUE;
        }, ok -> then.run(), e -> then.run());
    }

    /** Reads a player's waiting landing, if it is not older than the landing window. */
    public static void peekPending(UUID uuid, Consumer<Destination> then) {
        MySqlStore s = store;
        if (s == null) return;
        // Same window and default as the cleanup at start, 120 s = 120,000 ms.
        long maxAge = TeleportConfig.<Integer>getOr(TeleportConfig.LANDING_SECONDS, 120) * 1000L;
        run(() -> s.peekPending(uuid, maxAge), then, null);
    }

    public static void deletePending(UUID uuid) {
        submit(s -> s.deletePending(uuid));
    }

    // --- the worker ---

    private static void submit(Work work) {
        submit(work, null);
    }

    private static void submit(Work work, @Nullable Runnable afterWrite) {
        submit(work, afterWrite, null);
    }

    /** A write on the worker: afterWrite runs on the server thread if it worked, onError if it failed. */
    private static void submit(Work work, @Nullable Runnable afterWrite, @Nullable Consumer<Exception> onError) {
        MySqlStore s = store;
        ExecutorService w = worker;
        // Without MySQL the write is dropped, and neither callback runs.
        if (s == null || w == null) return;
        w.execute(() -> {
            try {
                work.run(s);
            } catch (Exception e) {
                BSPTeleport.LOGGER.error("Storage write failed: {}", e.toString());
                // This stays the status until something else sets it. A later successful write
                // does not reset it.
                status = "mysql: last write failed, " + e.getMessage();
                if (onError != null) onServer(() -> onError.accept(e));
                return;
            }
            // Runs only after a successful write, so other servers are told only about data
            // already in the database.
            if (afterWrite != null) onServer(afterWrite);
        });
    }

    /** Reads run on the worker and deliver the result on the server thread. */
    private static <T> void run(Callable<T> work, Consumer<T> onServerThread, @Nullable Consumer<Exception> onError) {
        ExecutorService w = worker;
        // Without a worker, neither callback runs.
        if (w == null) return;
        w.execute(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                BSPTeleport.LOGGER.error("Storage read failed: {}", e.toString());
                if (onError != null) onServer(() -> onError.accept(e));
                return;
            }
            // The result may be null, and the consumer receives it as is.
            onServer(() -> onServerThread.accept(result));
        });
    }

    private static void onServer(Runnable r) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no current server, the callback is dropped.
        if (server != null) server.execute(r);
    }
}
