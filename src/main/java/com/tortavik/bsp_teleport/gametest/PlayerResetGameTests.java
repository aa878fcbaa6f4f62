package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.teleport.PendingLandings;
import com.tortavik.bsp_teleport.teleport.PlayerResets;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The shared delete and the re-placement are captured through the
 * {@link PlayerResets} seams instead of being run for real.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class PlayerResetGameTests {
    /**
     * A fixed spot that every store in these tests is filled with; only the player it belongs to
     * differs between tests.
     */
    private static final Position SPOT =
            new Position("", "minecraft:overworld", 12.5d, 64d, -3.5d, 0f, 0f);

    /**
     * One captured call to the shared delete. The continuation and failure callbacks are dropped,
     * so nothing chained after the delete runs in these tests.
     */
    private record Delete(UUID id, long cutoffMs, @Nullable String rejoinName, boolean fresh) {}

    /**
     * Swaps both PlayerResets seams for recorders while body runs. The previous seams are put back
     * in finally, so a failing body cannot leave recorders installed for later tests.
     */
    private static void recording(List<Delete> deletes, List<ServerPlayer> placed, Runnable body) {
        var oldDelete = PlayerResets.sharedDelete;
        var oldPlacer = PlayerResets.placer;
        // The recorder never calls then or onFail. Whatever PlayerResets would do after a finished
        // or failed delete does not happen here.
        PlayerResets.sharedDelete =
                (uuid, cutoff, rejoinName, fresh, then, onFail) -> deletes.add(new Delete(uuid, cutoff, rejoinName, fresh));
        PlayerResets.placer = placed::add;
        try {
            body.run();
        } finally {
            PlayerResets.sharedDelete = oldDelete;
            PlayerResets.placer = oldPlacer;
        }
    }

    /**
     * Counts captured deletes for one player. An applied reset must add exactly one, so a double
     * call shows up as 2.
     */
    private static long count(List<Delete> deletes, UUID uuid) {
        return deletes.stream().filter(d -> d.id().equals(uuid)).count();
    }

    /** Fills every in-memory store a reset must clear, for a test player. */
    private static void fill(MinecraftServer server, ServerPlayer player, String friend, long grantedMs) {
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        TeleportData data = TeleportData.get(server);
        data.setHome(uuid, "base", SPOT);
        data.replaceAccess(uuid, List.of(new AccessGrant(uuid, AccessGrant.Kind.SERVER,
                "BSP-Elsewhere", AccessGrant.Tier.FULL, 0L, grantedMs)));
        data.setOffline(uuid, SPOT);
        data.setIgnoring(uuid, true);
        data.rememberName(uuid, name);
        // The cooldown ends 600_000 ms (ten minutes) from now. cooldownLeft therefore stays
        // positive for the whole test unless a reset clears it.
        Teleports.restore(uuid, System.currentTimeMillis() + 600_000L, SPOT);
        PendingLandings.expect(uuid, new Destination("", "minecraft:overworld", 1.5d, 64d, 1.5d, ""));
        TeleportRequests.testOpen(name, friend, SPOT); // outgoing
        TeleportRequests.testOpen(friend, name, SPOT); // incoming
    }

    /**
     * Clears every store fill touched, under both names, so a test that fails part way does not
     * leak data or requests into the next test.
     */
    private static void cleanUp(MinecraftServer server, ServerPlayer player, String friend) {
        TeleportData.get(server).forgetPlayer(player.m_20148_());
        Teleports.forget(player.m_20148_());
        PendingLandings.forget(player.m_20148_());
        TeleportRequests.forget(player.m_36316_().getName());
        TeleportRequests.forget(friend);
    }

    /** A reset of a player who is not here forgets their local data and nobody else's. */
    @GameTest(m_177046_ = "empty")
    public static void a_reset_forgets_the_players_local_data_and_nobody_elses(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer player = TestPlayers.newPlayer(h);
        ServerPlayer other = TestPlayers.newPlayer(h);
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        String friend = other.m_36316_().getName();
        String warp = "reset_test_warp";

        List<Delete> deletes = new ArrayList<>();
        try {
            fill(server, player, friend, System.currentTimeMillis());
            // A different player's data and a warp must survive the reset.
            data.setHome(other.m_20148_(), "theirs", SPOT);
            data.setWarp(new Warp(warp, SPOT, 0, false));
            // Guards against a setup that silently did nothing. Without it, the "forgotten" checks
            // below would pass trivially.
            if (Teleports.cooldownLeft(player) <= 0 || Teleports.back(player) == null
                    || !PendingLandings.isExpected(uuid) || !TeleportRequests.hasOpen(name)) {
                h.m_177284_("the test could not set the player's data up");
                return;
            }

            // A one-element array lets the lambda hand its result out, since a local captured by a
            // lambda must be effectively final.
            PlayerResets.Result[] r = new PlayerResets.Result[1];
            recording(deletes, new ArrayList<>(),
                    () -> r[0] = PlayerResets.forget(server, uuid, name, System.currentTimeMillis(), false, null, null));

            if (!r[0].applied() || r[0].placing() || r[0].keptNew()) {
                h.m_177284_("a reset of a player who is not here is applied and moves nobody: " + r[0]);
                return;
            }
            // Their own data: gone.
            if (!data.homesOf(uuid).isEmpty()
                    || !data.accessOf(uuid).isEmpty()
                    || !AccessService.grantsOf(server, uuid).isEmpty()) {
                h.m_177284_("homes and access grants are forgotten");
                return;
            }
            if (data.offline(uuid) != null || data.isIgnoring(uuid)
                    || data.nameOf(uuid) != null || uuid.equals(data.findByName(name))) {
                h.m_177284_("the logout spot, the tpa ignore and the name are forgotten");
                return;
            }
            if (Teleports.cooldownLeft(player) != 0 || Teleports.back(player) != null) {
                h.m_177284_("the cooldown and /back are forgotten");
                return;
            }
            if (PendingLandings.isExpected(uuid)) {
                h.m_177284_("a landing announced for them is dropped");
                return;
            }
            if (TeleportRequests.hasOpen(name) || TeleportRequests.hasOpen(friend)) {
                h.m_177284_("tpa requests to them and from them are dropped");
                return;
            }
            // Other players' data and shared places survive.
            if (data.homesOf(other.m_20148_()).size() != 1 || data.warp(warp) == null) {
                h.m_177284_("other players' homes and the warps stay");
                return;
            }
            // The shared rows are deleted, but no user row is written back for a
            // player who is not here.
            if (count(deletes, uuid) != 1 || deletes.get(0).rejoinName() != null) {
                h.m_177284_("the shared rows are deleted once, with no user row written back for a player who is not here: " + deletes);
                return;
            }
            h.m_177412_();
        } finally {
            cleanUp(server, player, friend);
            data.forgetPlayer(other.m_20148_());
            data.deleteWarp(warp);
        }
    }

    /** Every server deletes the shared rows, the origin and the others alike. */
    @GameTest(m_177046_ = "empty")
    public static void every_server_deletes_the_shared_rows_from_before_the_reset(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Both resets use the same instant, so both cutoffs must be resetMs + 3000. For example, a
        // reset at 1_000_000 gives a cutoff of 1_003_000.
        long resetMs = System.currentTimeMillis();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        List<Delete> deletes = new ArrayList<>();
        recording(deletes, new ArrayList<>(), () -> {
            PlayerResets.forget(server, a, "tp_reset_a", resetMs, false, null, null);
            PlayerResets.forget(server, b, "tp_reset_b", resetMs, true, null, null);
        });
        if (count(deletes, a) != 1 || count(deletes, b) != 1) {
            h.m_177284_("the origin and every other server the reset reaches delete the shared rows: " + deletes);
            return;
        }
        for (Delete d : deletes) {
            // The reset time plus a grace of 3 seconds.
            if (d.cutoffMs() != resetMs + 3000L) {
                h.m_177284_("the delete is bounded by the reset time plus the grace: " + d);
                return;
            }
        }
        h.m_177412_();
    }

    /** A reset fires once per player and never against what came after it. */
    @GameTest(m_177046_ = "empty")
    public static void a_repeat_or_an_older_reset_does_nothing(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer player = TestPlayers.newPlayer(h);
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        long resetMs = System.currentTimeMillis();

        List<Delete> deletes = new ArrayList<>();
        try {
            fill(server, player, "tp_reset_friend", resetMs);
            // Every check runs inside the recorder and fails by throwing. The catch below reports
            // the failure only after recording has put the seams back.
            recording(deletes, new ArrayList<>(), () -> {
                // First reset of this player on this server: applied.
                PlayerResets.forget(server, uuid, name, resetMs, true, null, null);
                // The player carries on and makes themselves something new.
                data.setHome(uuid, "fresh", SPOT);
                data.setIgnoring(uuid, true);

                // The same reset again, and one from before it:
                // neither may touch what the player made in between.
                PlayerResets.Result again = PlayerResets.forget(server, uuid, name, resetMs, true, null, null);
                // This reset is 60_000 ms older than the one already applied for this player, so
                // it must be ignored like the repeat.
                PlayerResets.Result older = PlayerResets.forget(server, uuid, name, resetMs - 60_000L, true, null, null);
                if (again.applied() || older.applied() || count(deletes, uuid) != 1) {
                    throw new IllegalStateException("a repeat and an older reset do nothing, the shared delete included: " + again + ", " + older + ", " + deletes);
                }
                if (data.home(uuid, "fresh") == null || !data.isIgnoring(uuid)) {
                    throw new IllegalStateException("what the player made since the reset stays");
                }
                // A later reset of the same player is applied.
                PlayerResets.Result newer = PlayerResets.forget(server, uuid, name, System.currentTimeMillis() + 60_000L, true, null, null);
                if (!newer.applied() || data.home(uuid, "fresh") != null || count(deletes, uuid) != 2) {
                    throw new IllegalStateException("a later reset of the same player is applied: " + newer);
                }
            });
            h.m_177412_();
        } catch (IllegalStateException e) {
            h.m_177284_(e.getMessage());
        } finally {
            cleanUp(server, player, "tp_reset_friend");
        }
    }

    /** An online player is forgotten, kept online, and only then put back as new. */
    @GameTest(m_177046_ = "empty")
    public static void a_player_online_through_the_reset_is_forgotten_and_placed(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer player = TestPlayers.newPlayer(h);
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        long resetMs = System.currentTimeMillis();

        List<Delete> deletes = new ArrayList<>();
        List<ServerPlayer> placed = new ArrayList<>();
        try {
            // Grants are dated a minute before the reset, so they fall inside what the reset
            // sweeps.
            fill(server, player, "tp_reset_friend2", resetMs - 60_000L);
            // Logged in before the reset instant: they were online through it.
            PlayerResets.Result[] r = new PlayerResets.Result[1];
            recording(deletes, placed,
                    () -> r[0] = PlayerResets.forget(server, uuid, name, resetMs, false, player, resetMs - 30_000L));

            if (!r[0].applied() || !r[0].placing() || r[0].keptNew() || placed.size() != 1 || placed.get(0) != player) {
                h.m_177284_("a player who logged in before the reset is placed at the network spawn: " + r[0] + ", " + placed);
                return;
            }
            if (!data.homesOf(uuid).isEmpty() || !data.accessOf(uuid).isEmpty()
                    || data.isIgnoring(uuid) || data.offline(uuid) != null) {
                h.m_177284_("their homes, grants, ignore and logout spot are forgotten");
                return;
            }
            if (Teleports.cooldownLeft(player) != 0 || Teleports.back(player) != null
                    || TeleportRequests.hasOpen(name)) {
                h.m_177284_("their cooldown, /back and requests are forgotten");
                return;
            }
            // They are still here, so their name stays findable for lookups,
            // and their emptied user row comes back.
            if (!name.equals(data.nameOf(uuid))) {
                h.m_177284_("the name of a player still here is kept for lookups");
                return;
            }
            if (count(deletes, uuid) != 1 || !name.equals(deletes.get(0).rejoinName()) || !deletes.get(0).fresh()) {
                h.m_177284_("their user row comes back, emptied, after the delete: " + deletes);
                return;
            }
            h.m_177412_();
        } finally {
            cleanUp(server, player, "tp_reset_friend2");
        }
    }

    /** A player who logged in after the reset instant keeps what they made since then. */
    @GameTest(m_177046_ = "empty")
    public static void a_player_who_logged_in_since_keeps_what_they_made(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        ServerPlayer player = TestPlayers.newPlayer(h);
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        long resetMs = System.currentTimeMillis() + 60_000L; // the reset is still ahead
        long after = resetMs + PlayerResets.GRACE_MS; // past the grace: not swept by the delete

        List<Delete> deletes = new ArrayList<>();
        List<ServerPlayer> placed = new ArrayList<>();
        try {
            // The filled data is dated 60 s before resetMs and belongs to the old player. Only the
            // entries dated after survive.
            fill(server, player, "tp_reset_friend3", resetMs - 60_000L);
            // Things the player made AFTER the reset landed: not the old player's any more.
            data.putHome(uuid, "new", new Home("new", SPOT, after));
            var grants = new ArrayList<>(data.accessOf(uuid));
            grants.add(new AccessGrant(uuid, AccessGrant.Kind.SERVER,
                    "BSP-Newer", AccessGrant.Tier.MAIN, 0L, after));
            data.replaceAccess(uuid, grants);

            PlayerResets.Result[] r = new PlayerResets.Result[1];
            recording(deletes, placed,
                    () -> r[0] = PlayerResets.forget(server, uuid, name, resetMs, false, player, resetMs + 1_000L));

            if (!r[0].applied() || r[0].placing() || !r[0].keptNew() || !placed.isEmpty()) {
                h.m_177284_("a player who logged in since the reset is the new player and is not moved: " + r[0]);
                return;
            }
            // What the old player had is gone; what the new one made survives.
            if (data.home(uuid, "base") != null || data.home(uuid, "new") == null) {
                h.m_177284_("homes from before the reset go, the new player's stay");
                return;
            }
            var left = data.accessOf(uuid);
            if (left.size() != 1 || !left.get(0).target().equals("BSP-Newer")) {
                h.m_177284_("grants from before the reset go, the new player's stay: " + left);
                return;
            }
            // Their cooldown, /back, ignore and requests are the new player's and stay.
            if (Teleports.cooldownLeft(player) <= 0 || Teleports.back(player) == null
                    || !data.isIgnoring(uuid) || !TeleportRequests.hasOpen(name)) {
                h.m_177284_("their cooldown, /back, ignore and requests are the new player's and stay");
                return;
            }
            // The shared delete runs, but the user row is written back as it is
            // now: deleting it would throw away what the new player built.
            if (count(deletes, uuid) != 1 || !name.equals(deletes.get(0).rejoinName()) || deletes.get(0).fresh()) {
                h.m_177284_("the shared delete runs and their user row is written back as it is: " + deletes);
                return;
            }
            h.m_177412_();
        } finally {
            cleanUp(server, player, "tp_reset_friend3");
        }
    }

    /** A player who is dead when placed waits for their respawn. */
    @GameTest(m_177046_ = "empty")
    public static void a_player_dead_at_the_move_is_placed_after_their_respawn(GameTestHelper h) {
        ServerPlayer player = TestPlayers.newPlayer(h);
        player.m_21153_(0);

        // For a dead player, placeNew must defer rather than move them. The check below looks for
        // the pending respawn entry.
        PlayerResets.placeNew(player);
        if (!PlayerResets.waitsForRespawn(player.m_20148_())) {
            h.m_177284_("a dead player waits for their respawn to be placed");
            return;
        }
        // Only a login before the reset counts as online through it.
        if (PlayerResets.onlineThroughReset(null, 1_000L)
                || PlayerResets.onlineThroughReset(2_000L, 1_000L)
                || !PlayerResets.onlineThroughReset(500L, 1_000L)) {
            h.m_177284_("only a login before the reset counts as online through it");
            return;
        }
        h.m_177412_();
    }

    /** An event with the getters the reset listener reads. */
    public static class FakeResetEvent extends Event {
        private final MinecraftServer server;
        private final UUID player;

        /**
         * Forge's event bus expects event classes to have a public no-argument constructor when
         * listeners are registered for them.
         */
        public FakeResetEvent() {
            this(null, new UUID(0, 0));
        }

        public FakeResetEvent(MinecraftServer server, UUID player) {
            this.server = server;
            this.player = player;
        }

        public MinecraftServer getServer() { return server; }
        public UUID getPlayer() { return player; }
        /**
         * Fixed answers: the reset time is read at the moment of each call, and the event never
         * claims to come from the origin.
         */
        public String getName() { return "tp_reset_fake"; }
        public long getResetMs() { return System.currentTimeMillis(); }
        public boolean isOrigin() { return false; }
    }

    /** The listener reads the event by its class name and is on only when that class is there. */
    @GameTest(m_177046_ = "empty")
    public static void the_listener_reads_the_event_by_class_name_and_needs_it(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();

        // Is the reset event actually there?
        boolean present;
        // false skips static initialisation. Going through BspCore's loader checks the same class
        // space the listener resolves against.
        try {
            Class.forName("com.tortavik.bsp_core.api.event.PlayerResetEvent$Forgotten", false,
                    BspCore.class.getClassLoader());
            present = true;
        } catch (ClassNotFoundException e) {
            present = false;
        }
        if (BspCore.resetListening() != present) {
            h.m_177284_("the listener is on exactly when this BSP-Core has the reset event (present: " + present + ")");
            return;
        }
        // A class that is not there, or one that is not an event, registers nothing.
        String missing = "com.tortavik.bsp_core.api.event.NoSuchResetEvent";
        if (BspCore.listenForResets(missing)
                || BspCore.listenForResets("java.lang.String")
                || BspCore.resetListening(missing)) {
            h.m_177284_("a missing class, or one that is not an event, registers nothing");
            return;
        }
        // When this BSP-Core has no reset event, nothing is registered for it.
        if (!present) {
            if (BspCore.listenForResets("com.tortavik.bsp_core.api.event.PlayerResetEvent$Forgotten")
                    || BspCore.resetListening()) {
                h.m_177284_("this BSP-Core has no reset event: nothing is registered for it");
                return;
            }
        }
        // An event class with the getters is listened for, also when registered twice.
        String fake = FakeResetEvent.class.getName();
        // Registered twice on purpose. The single post below must still reach the handler exactly
        // once.
        if (!BspCore.listenForResets(fake)
                || !BspCore.listenForResets(fake)
                || !BspCore.resetListening(fake)) {
            h.m_177284_("an event class with the getters is listened for");
            return;
        }

        // The event reaches the handler through the getters, once however
        // often it was registered.
        UUID player = UUID.randomUUID();
        List<Delete> deletes = new ArrayList<>();
        recording(deletes, new ArrayList<>(),
                () -> MinecraftForge.EVENT_BUS.post(new FakeResetEvent(server, player)));
        if (count(deletes, player) != 1) {
            h.m_177284_("the event reaches the handler through the getters, once however often it was registered: " + deletes);
            return;
        }
        h.m_177412_();
    }
}
