package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.teleport.PendingLandings;
import com.tortavik.bsp_teleport.teleport.SeasonResets;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks what a season reset wipes here: every player's local data on this
 * server, the shared rows by exactly one server, and nothing of that for a
 * plain season end or a full reset. Also checks the logout spots around a
 * reset, where a wiped player is placed, and the wipe listener.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class SeasonResetGameTests {

    /**
     * One position is used for every seeded spot. The checks only test whether a spot is there,
     * never its coordinates.
     */
    private static final Position SPOT =
            new Position("", "minecraft:overworld", 12.5, 64, -3.5, 0, 0);

    /** Stands in for BSP-Core's season-end event, with the reset flags and
     * the reset time set by the test.
     */
    public static class FakeSeasonReset extends SeasonEvent.Ended {
        /**
         * These getters exist only on this subclass. A plain SeasonEvent.Ended has none of them,
         * which is how the tests stand for an older BSP-Core.
         */
        private final boolean seasonReset;
        private final boolean origin;
        private final long resetMs;

        public FakeSeasonReset(MinecraftServer server, int endedNumber,
                               boolean seasonReset, boolean origin, long resetMs) {
            super(server, endedNumber, true, "season_reset_test");
            this.seasonReset = seasonReset;
            this.origin = origin;
            this.resetMs = resetMs;
        }

        public long getResetMs() {
            return resetMs;
        }

        public boolean isSeasonReset() {
            return seasonReset;
        }

        public boolean isOrigin() {
            return origin;
        }
    }

    /**
     * This records what the swapped-in hooks saw. cutoff keeps only the last wipe's bound, and
     * wipes counts across every recording that shares this instance.
     */
    private static final class Seen {
        int wipes;
        final List<Runnable> fallbacks = new ArrayList<>();
        final List<UUID> spotsCleared = new ArrayList<>();
        long cutoff;
    }

    /**
     * Runs the body with the reset's side effects swapped out: shared wipes,
     * placements, fallbacks and database clears of logout spots are only
     * recorded, and the originals are put back afterwards.
     */
    private static void recording(Seen seen, List<ServerPlayer> placed, Runnable body) {
        // The hooks are static and shared by every test. Each original is kept so the finally
        // block restores it even if the body throws.
        var wipe = SeasonResets.sharedWipe;
        var placer = SeasonResets.placer;
        var later = SeasonResets.fallbackLater;
        var clear = SeasonResets.offlineClear;

        // Neither done nor failed is ever called; only the call and its cutoff are recorded.
        SeasonResets.sharedWipe = (n, cutoff, done, failed) -> {
            seen.wipes++;
            seen.cutoff = cutoff;
        };
        SeasonResets.placer = placed::add;
        // Fallbacks are collected, not scheduled, so a test has to run them itself.
        SeasonResets.fallbackLater = seen.fallbacks::add;
        // Only the player id is kept; the upTo bound is ignored.
        SeasonResets.offlineClear = (id, upTo) -> seen.spotsCleared.add(id);
        try {
            body.run();
        } finally {
            SeasonResets.sharedWipe = wipe;
            SeasonResets.placer = placer;
            SeasonResets.fallbackLater = later;
            SeasonResets.offlineClear = clear;
        }
    }

    /** Seeds one player's home, access grant, logout spot, tpa ignore, name,
     * cooldown with /back spot, pending landing and an open tpa request.
     */
    private static void fill(MinecraftServer server, ServerPlayer player, String friend) {
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        TeleportData data = TeleportData.get(server);
        data.setHome(id, "base", SPOT);
        data.replaceAccess(id, List.of(new AccessGrant(id, AccessGrant.Kind.SERVER, "BSP-Elsewhere",
                AccessGrant.Tier.FULL, 0, System.currentTimeMillis())));
        data.setOffline(id, SPOT);
        data.setIgnoring(id, true);
        data.rememberName(id, name);
        // The cooldown ends ten minutes from now (600,000 ms), so cooldownLeft stays positive for
        // the whole test.
        Teleports.restore(id, System.currentTimeMillis() + 600_000L, SPOT);
        PendingLandings.expect(id, new Destination("", "minecraft:overworld", 1.5, 64, 1.5, ""));
        // Each test passes its own friend name, so open tpa requests from different tests do not
        // collide.
        TeleportRequests.testOpen(name, friend, SPOT);
    }

    /** Removes the players' data from the stored and in-memory state, so
     * nothing is left behind for other tests.
     */
    private static void cleanUp(MinecraftServer server, ServerPlayer... players) {
        // Every in-memory store the tests touch is cleared per player, including the reset marks
        // SeasonResets keeps, so nothing carries over to the next test.
        for (ServerPlayer p : players) {
            TeleportData.get(server).forgetPlayer(p.m_20148_());
            Teleports.forget(p.m_20148_());
            PendingLandings.forget(p.m_20148_());
            TeleportRequests.forget(p.m_36316_().getName());
            SeasonResets.loggedOut(p.m_20148_());
            SeasonResets.leaving(p.m_20148_());
        }
    }

    // ---- every player, online or not -------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = "season_reset_every_player")
    public static void a_season_reset_forgets_every_players_local_data(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer here = TestPlayers.newPlayer(h);
        ServerPlayer away = TestPlayers.newPlayer(h);
        String warp = "season_reset_warp";
        Seen seen = new Seen();
        List<ServerPlayer> placed = new ArrayList<>();
        // A one-element array lets the lambda pass the result out, since a lambda can only capture
        // effectively final locals.
        SeasonResets.Result[] r = new SeasonResets.Result[1];

        try {
            fill(server, here, "sr_friend_a");
            fill(server, away, "sr_friend_b");
            data.setWarp(new Warp(warp, SPOT, 0, false));
            // If the seeding did not take, the test fails with a setup message instead of a
            // misleading assertion further down.
            if (Teleports.cooldownLeft(here) <= 0 || Teleports.back(away) == null
                    || !PendingLandings.isExpected(away.m_20148_())) {
                h.m_177284_("the test could not set the players' data up");
                return;
            }

            // Only here is passed as online. Away must be wiped all the same, and online() counts
            // just the one player.
            recording(seen, placed,
                    () -> r[0] = SeasonResets.apply(server, 7, false, 0, List.of(here)));

            if (seen.wipes != 0 || r[0].sharedWipe() || !r[0].fallback() || seen.fallbacks.size() != 1) {
                h.m_177284_("a server that only heard of the reset leaves the shared rows"
                        + " to the origin, with a fallback for later: " + r[0]);
                return;
            }
            // The first recording has already restored the real hooks, so the fallback runs under
            // a new recording to reach the fake wipe and not the real one.
            recording(seen, placed, () -> seen.fallbacks.get(0).run());
            if (seen.wipes != 1) {
                h.m_177284_("the fallback runs the shared wipe (it does nothing when the"
                        + " origin's is done)");
                return;
            }
            // At least two of each, one per seeded player. Data left by other tests can only raise
            // these counts.
            if (r[0].homes() < 2 || r[0].grants() < 2 || r[0].offline() < 2 || r[0].online() != 1) {
                h.m_177284_("the counts are of what went: " + r[0]);
                return;
            }
            for (ServerPlayer p : List.of(here, away)) {
                UUID id = p.m_20148_();
                String name = p.m_36316_().getName();
                if (!data.homesOf(id).isEmpty() || !data.accessOf(id).isEmpty()
                        || !AccessService.grantsOf(server, id).isEmpty() || data.offline(id) != null) {
                    h.m_177284_("homes, access grants and logout spots go for every player,"
                            + " online or not");
                    return;
                }
                if (Teleports.cooldownLeft(p) != 0 || Teleports.back(p) != null
                        || PendingLandings.isExpected(id) || TeleportRequests.hasOpen(name)) {
                    h.m_177284_("cooldowns, /back spots, landings and tpa requests go for"
                            + " every player");
                    return;
                }
                // The tpa ignore and the remembered name survive a reset.
                if (!data.isIgnoring(id) || !id.equals(data.findByName(name))) {
                    h.m_177284_("the tpa ignore and the name stay");
                    return;
                }
            }
            // The warp is created in this test and deleted in the finally block.
            if (data.warp(warp) == null) {
                h.m_177284_("warps stay");
                return;
            }
            // Nobody is placed at the reset itself; that happens at their next login.
            if (!placed.isEmpty()) {
                h.m_177284_("nobody is moved at the reset itself (BSP-Core sends them"
                        + " off; they are placed at their next login)");
                return;
            }
            h.m_177412_();
        } finally {
            data.deleteWarp(warp);
            cleanUp(server, here, away);
        }
    }

    // ---- the shared rows wipe once per network ---------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = "season_reset_origin")
    public static void only_the_server_it_was_typed_on_wipes_the_shared_rows(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer player = TestPlayers.newPlayer(h);
        Seen seen = new Seen();

        try {
            fill(server, player, "sr_friend_c");
            // The reset time is set 2 seconds in the past.
            long resetMs = System.currentTimeMillis() - 2_000;

            // The ORIGIN: the shared rows are wiped here, at once, bounded by
            // BSP-Core's reset time plus the grace.
            recording(seen, new ArrayList<>(),
                    () -> BspCore.onSeasonEnded(new FakeSeasonReset(server, 7, true, true, resetMs)));
            if (seen.wipes != 1 || !seen.fallbacks.isEmpty()) {
                h.m_177284_("the origin runs the shared wipe at once, with no fallback: " + seen.wipes);
                return;
            }
            // The grace is 3,000 ms. For example, a reset 2,000 ms ago gives a cutoff 1,000 ms
            // from now.
            if (seen.cutoff != resetMs + 3000L) {
                h.m_177284_("the wipe is bounded by BSP-Core's reset time plus the grace: " + seen.cutoff);
                return;
            }
            // Its own copies go too.
            if (!TeleportData.get(server).homesOf(player.m_20148_()).isEmpty()
                    || Teleports.cooldownLeft(player) != 0) {
                h.m_177284_("the origin forgets its own copies too");
                return;
            }

            // A SERVER THAT HEARD IT: it only keeps a fallback.
            recording(seen, new ArrayList<>(),
                    () -> BspCore.onSeasonEnded(new FakeSeasonReset(server, 7, true, false, resetMs)));
            // The same Seen is reused, so wipes is still 1 from the origin call. The server that
            // only heard of the reset adds no wipe, and its fallback is the first one.
            if (seen.wipes != 1 || seen.fallbacks.size() != 1) {
                h.m_177284_("a server that heard of it does not, it only keeps a fallback: " + seen.wipes);
                return;
            }
            h.m_177412_();
        } finally {
            cleanUp(server, player);
        }
    }

    // ---- only a season reset ---------------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = "season_reset_not_one")
    public static void a_full_reset_or_an_older_bsp_core_is_not_a_season_reset(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer player = TestPlayers.newPlayer(h);
        UUID id = player.m_20148_();
        Seen seen = new Seen();

        try {
            // A plain season end, with no reset flags, changes nothing here.
            fill(server, player, "sr_friend_d");
            // The plain event runs first, while the seeded homes still exist. The full reset that
            // follows removes them.
            recording(seen, new ArrayList<>(),
                    () -> BspCore.onSeasonEnded(new SeasonEvent.Ended(server, 7, false,
                            "season_reset_test")));
            if (seen.wipes != 0 || data.homesOf(id).isEmpty() || data.accessOf(id).isEmpty()
                    || Teleports.cooldownLeft(player) <= 0) {
                h.m_177284_("a plain season end changes nothing here");
                return;
            }

            // A FULL RESET wipes the homes, but none of the season reset's rows.
            recording(seen, new ArrayList<>(),
                    () -> BspCore.onSeasonEnded(new FakeSeasonReset(server, 7, false, true, 0)));
            if (seen.wipes != 0 || !data.homesOf(id).isEmpty()) {
                h.m_177284_("a full reset wipes the homes only, not the season reset's rows");
                return;
            }
            // Grants, logout spots, cooldowns and /back survive both.
            if (data.accessOf(id).isEmpty() || data.offline(id) == null
                    || Teleports.cooldownLeft(player) <= 0 || Teleports.back(player) == null) {
                h.m_177284_("a full reset keeps grants, logout spots, cooldowns and /back");
                return;
            }
            h.m_177412_();
        } finally {
            cleanUp(server, player);
        }
    }

    // ---- the logout a reset SENDS somebody off with ----------------------

    @GameTest(m_177046_ = "empty", m_177043_ = "season_reset_logout")
    public static void the_logout_a_season_reset_sends_leaves_no_logout_spot(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer player = TestPlayers.newPlayer(h);
        UUID id = player.m_20148_();

        try {
            // A player online at the reset is sent off; that logout saves no spot.
            recording(new Seen(), new ArrayList<>(),
                    () -> SeasonResets.apply(server, 7, false, 0, List.of(player)));
            // This is the first logout after the reset, and it is the one that gets muted.
            PendingLandings.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(player));
            if (data.offline(id) != null) {
                h.m_177284_("the logout the reset sent them off with saves no logout spot");
                return;
            }
            // Only that one logout is muted: a later one saves the spot as usual.
            PendingLandings.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(player));
            if (data.offline(id) == null) {
                h.m_177284_("a later logout saves it as before");
                return;
            }
            // This player was never part of a reset, so their logout saves a spot as usual.
            ServerPlayer early = TestPlayers.newPlayer(h);
            // A logout spot written here after the reset time is cleared, in the
            // database and here.
            long resetMs = System.currentTimeMillis() - 1_000;
            // This logout comes after resetMs (1 second ago), so its spot counts as written since
            // the reset.
            PendingLandings.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(early));
            Seen seen = new Seen();
            SeasonResets.Result[] r = new SeasonResets.Result[1];
            recording(seen, new ArrayList<>(),
                    () -> r[0] = SeasonResets.apply(server, 7, false, resetMs, List.of()));
            if (!seen.spotsCleared.contains(early.m_20148_()) || r[0].lateSpots() < 1
                    || data.offline(early.m_20148_()) != null) {
                h.m_177284_("a logout spot written here since the reset is emptied in the"
                        + " database and here: " + r[0]);
                return;
            }
            // ...while one written BEFORE the reset is left alone.
            seen.spotsCleared.clear();
            // The reset time is set a minute ahead, so the existing logout now predates it.
            recording(seen, new ArrayList<>(),
                    () -> SeasonResets.apply(server, 7, false, System.currentTimeMillis() + 60_000, List.of()));
            if (seen.spotsCleared.contains(early.m_20148_())) {
                h.m_177284_("a logout from before the reset is left alone");
                return;
            }
            cleanUp(server, early);
            h.m_177412_();
        } finally {
            cleanUp(server, player);
        }
    }

    // ---- where a wiped player starts -------------------------------------

    @GameTest(m_177046_ = "empty", m_177043_ = "season_reset_wiped")
    public static void a_player_wiped_at_login_starts_at_the_network_spawn(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer player = TestPlayers.newPlayer(h);
        ServerPlayer arrived = TestPlayers.newPlayer(h);
        UUID id = player.m_20148_();
        List<ServerPlayer> placed = new ArrayList<>();

        try {
            // A player wiped at login is placed a moment later, not at the wipe.
            recording(new Seen(), placed, () -> {
                SeasonResets.onWiped(player, false);
                // This mimics the login read of their data landing after the wipe. The check after
                // settleNow shows it is removed anyway.
                Teleports.restore(id, System.currentTimeMillis() + 600_000L, SPOT);
                if (!SeasonResets.placeDue(id) || !placed.isEmpty()) {
                    throw new IllegalStateException("the placement waits a moment after the wipe");
                }
                // A logout in that moment saves no spot, and the placement stays due.
                PendingLandings.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(player));
                if (data.offline(id) != null || !SeasonResets.placeDue(id)) {
                    throw new IllegalStateException("a logout before the placement leaves"
                            + " no spot and keeps the placement due");
                }
                // Forces the due placement now instead of waiting for it.
                SeasonResets.settleNow(player);
            });
            if (placed.size() != 1 || placed.get(0) != player) {
                h.m_177284_("the player is placed at the network spawn: " + placed);
                return;
            }
            if (Teleports.cooldownLeft(player) != 0 || Teleports.back(player) != null) {
                h.m_177284_("what this server read of them at the login goes, even when"
                        + " the read came after the wipe");
                return;
            }

            // A player who arrived by a landing is not placed again.
            PendingLandings.testLanded(arrived.m_20148_());
            recording(new Seen(), new ArrayList<>(), () -> SeasonResets.onWiped(arrived, false));
            if (SeasonResets.placeDue(arrived.m_20148_())) {
                h.m_177284_("a player who arrived by a landing is not placed again");
                return;
            }
            h.m_177412_();
        } catch (IllegalStateException e) {
            h.m_177284_(e.getMessage());
        } finally {
            cleanUp(server, player, arrived);
        }
    }

    // ---- the wipe event listener -----------------------------------------

    /** Stands in for BSP-Core's wipe event: the listener reads the player and
     * whether they are new through its getters.
     */
    public static class FakeWipedEvent extends Event {
        private final ServerPlayer player;
        private final boolean newPlayer;

        /**
         * An instance built this way has no player and is not a new player.
         */
        public FakeWipedEvent() {
            this(null, false);
        }

        public FakeWipedEvent(ServerPlayer player, boolean newPlayer) {
            this.player = player;
            this.newPlayer = newPlayer;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public boolean isNewPlayer() {
            return newPlayer;
        }
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "season_reset_listener")
    public static void the_wipe_listener_reads_the_event_by_class_name_and_needs_it(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        boolean present;
        try {
            // initialize is false, so the class is only looked up and its static initialisers are
            // not run. BspCore's loader is used so the lookup sees the same BSP-Core the mod sees.
            Class.forName("com.tortavik.bsp_core.api.event.SeasonEvent$Wiped", false,
                    BspCore.class.getClassLoader());
            present = true;
        } catch (ClassNotFoundException e) {
            present = false;
        }
        // The listener is on exactly when the loaded BSP-Core has the wipe event.
        if (BspCore.wipeListening() != present) {
            h.m_177284_("the listener is on exactly when this BSP-Core has the wipe event"
                    + " (present: " + present + ")");
            return;
        }

        // The event class is looked up by name: a missing class, or one that is
        // not an event, registers nothing.
        String missing = "com.tortavik.bsp_core.api.event.NoSuchWipedEvent";
        // String is a real class but not an event, so it tests the second refusal.
        if (BspCore.listenForWipes(missing) || BspCore.listenForWipes(String.class.getName())
                || BspCore.resetListening(missing)) {
            h.m_177284_("a missing class, or one that is not an event, registers nothing");
            return;
        }
        String fake = FakeWipedEvent.class.getName();
        // Registering the same class twice must succeed both times. The post below then checks the
        // handler still runs only once.
        if (!BspCore.listenForWipes(fake) || !BspCore.listenForWipes(fake)
                || !BspCore.resetListening(fake)) {
            h.m_177284_("an event class with the getter is listened for");
            return;
        }

        // A posted event reaches the handler once, however often it was registered.
        ServerPlayer player = TestPlayers.newPlayer(h);
        ServerPlayer neverPlayed = TestPlayers.newPlayer(h);
        List<ServerPlayer> placed = new ArrayList<>();
        try {
            recording(new Seen(), placed, () -> {
                MinecraftForge.EVENT_BUS.post(new FakeWipedEvent(player, false));
                SeasonResets.settleNow(player);
            });
            if (placed.size() != 1 || placed.get(0) != player) {
                h.m_177284_("the event reaches the handler through the getter, once"
                        + " however often it was registered: " + placed);
                return;
            }
            // A player who never played is placed the same way, their cooldown
            // and /back gone.
            Teleports.restore(neverPlayed.m_20148_(), System.currentTimeMillis() + 600_000L, SPOT);
            recording(new Seen(), placed, () -> {
                MinecraftForge.EVENT_BUS.post(new FakeWipedEvent(neverPlayed, true));
                SeasonResets.settleNow(neverPlayed);
            });
            // placed is the same list as before, so the new player is the second entry.
            if (placed.size() != 2 || placed.get(1) != neverPlayed
                    || Teleports.cooldownLeft(neverPlayed) != 0
                    || Teleports.back(neverPlayed) != null) {
                h.m_177284_("a player who never played is placed at the network spawn"
                        + " as well, their cooldown and /back gone: " + placed);
                return;
            }
            h.m_177412_();
        } finally {
            cleanUp(server, player, neverPlayed);
        }
    }
}
