/*
 * Drives the players' teleport commands on a TestServer with a one-second warm-up and no cooldown,
 * so a move lands after twenty ticks. Each test walks players to known spots, runs commands as
 * them and advances ticks with s.tick. It then checks positions, the data stored in TeleportData
 * and the chat text each player received. Two tests depend on outside state: the random-teleport
 * test first lays a floor of blocks, and the zone test adds BspZones that stay for the whole JVM.
 */
package com.tortavik.bsp_teleport.command;

import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.TeleportData;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The players' commands, typed by players on a stand-in server and parsed by its dispatcher. */
class TeleportCommandsTest {
    /**
     * Shared by every test here; zero cooldown lets the same player start another teleport right
     * away.
     */
    private static final String ONE_SECOND = "[teleport]\nwarmupSeconds = 1\ncooldownSeconds = 0\n";

    @Test
    void a_home_is_set_listed_edited_gone_to_after_the_warmup_and_deleted(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer hana = s.join("hana");
            walk(hana, 40.5, 64, 40.5);
            // Base is stored in lower case, as the next edit finds it by the name base.
            s.run(hana, "/sethome Base");
            s.run(hana, "/edithome base rename camp");
            s.run(hana, "/edithome camp description by the lake");
            s.run(hana, "/homes");
            walk(hana, -100, 64, 7);
            s.run(hana, "/home camp");
            // 19 ticks leave the one-second warm-up unfinished; the 20th tick completes it.
            s.tick(19);
            assertEquals(-100, hana.m_20185_(), "still warming up");
            s.tick(1);
            assertEquals(40.5, hana.m_20185_());
            Home camp = TeleportData.get(s.server).home(hana.m_20148_(), "camp");
            assertEquals("by the lake", camp.description());
            // One home listed out of 3 slots, the home limit in this setup.
            assertTrue(s.said(hana).contains("Homes (1 of 3 slots): camp"), s.said(hana));

            s.run(hana, "/delhome camp");
            assertEquals(0, TeleportData.get(s.server).homesOf(hana.m_20148_()).size());
            // With no home left, a bare /home returns 0.
            assertEquals(0, s.run(hana, "/home"), "no home left");
        }
    }

    @Test
    void public_homes_are_listed_and_gone_to_by_their_owners_name_and_private_ones_stay_hidden(@TempDir Path world)
            throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer owner = s.join("ines"), guest = s.join("jon");
            walk(owner, 12.5, 70, 12.5);
            s.run(owner, "/sethome porch");
            s.run(owner, "/sethome vault");
            // Only porch is made public; vault stays private.
            s.run(owner, "/edithome porch public true");
            s.run(guest, "/phomes");
            assertTrue(s.said(guest).endsWith("Public homes: ines.porch"), s.said(guest));
            s.run(guest, "/phome ines vault");
            // Asking for the private vault gets the same reply as for a home that does not exist.
            assertTrue(s.said(guest).endsWith("ines has no public home named vault."), s.said(guest));
            // The capitalised Ines still finds ines. With no home named, her only public home,
            // porch, is used, and the guest arrives there after 20 ticks.
            s.run(guest, "/phome Ines");
            s.tick(20);
            assertEquals(12.5, guest.m_20185_());
        }
    }

    @Test
    void an_admin_sets_and_deletes_warps_that_players_list_and_go_to_unless_restricted(@TempDir Path world)
            throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer admin = s.join("kai"), player = s.join("lea");
            assertEquals(0, s.run(player, "/setwarp market"), "no admin");
            s.op(admin);
            walk(admin, 30.5, 65, -8.5);
            s.run(admin, "/setwarp market");
            // mine is set with the arguments 0 true, and the replies show it left out of /warps
            // and refused to the player.
            s.run(admin, "/setwarp mine 0 true");
            s.run(player, "/warps");
            s.run(player, "/warp mine");
            s.run(player, "/warp market");
            s.tick(20);
            assertEquals(30.5, player.m_20185_());
            assertTrue(s.said(player).contains("Warps: market\nYou may not use warp mine."), s.said(player));

            s.run(admin, "/delwarp market");
            assertEquals(0, s.run(player, "/warp market"));
            assertTrue(s.said(player).endsWith("There is no warp named market."), s.said(player));
        }
    }

    @Test
    void spawn_goes_to_the_spot_an_admin_set_and_back_returns_to_where_the_player_left(@TempDir Path world)
            throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND + "[spawn]\nglobalWarp = \"\"\n")) {
            ServerPlayer admin = s.join("mia"), player = s.join("nils");
            s.op(admin);
            walk(admin, 5.5, 80, 5.5);
            s.run(admin, "/setspawn");
            // Before any move there is nowhere to return to, so /back returns 0.
            assertEquals(0, s.run(player, "/back"), "nowhere to go back to yet");
            walk(player, -60.5, 64, 3.5);
            s.run(player, "/spawn");
            s.tick(20);
            assertEquals(80, player.m_20186_());
            s.run(player, "/back");
            s.tick(20);
            // /back goes to -60.5, where the player stood when /spawn moved them.
            assertEquals(-60.5, player.m_20185_());
        }
    }

    @Test
    void a_request_accepted_moves_the_asker_after_the_warmup_and_one_denied_moves_nobody(@TempDir Path world)
            throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer asker = s.join("olga"), target = s.join("per");
            walk(target, 25.5, 70, -4.5);
            // A request to oneself and one to an unknown name both fail with a message, so the
            // following /tpaccept finds no open request.
            s.run(asker, "/tpa olga");
            s.run(asker, "/tpa nobody");
            s.run(target, "/tpaccept");
            assertTrue(s.said(asker).endsWith("You can't send a request to yourself.\nNo player named nobody is online."),
                    s.said(asker));
            assertTrue(s.said(target).endsWith("You have no open request."), s.said(target));

            // The tpahere request is denied and moves nobody. The plain tpa after it is accepted
            // and takes the asker to per's spot at x 25.5.
            s.run(asker, "/tpahere per");
            s.run(target, "/tpdeny");
            s.run(asker, "/tpa per");
            s.run(target, "/tpaccept");
            s.tick(20);
            assertEquals(25.5, asker.m_20185_());
            assertTrue(s.said(asker).contains("per denied your request."), s.said(asker));
            assertTrue(s.said(target).contains("olga asks you to teleport to them."), s.said(target));
        }
    }

    @Test
    void tpaall_asks_everyone_here_but_those_who_ignore_requests(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer host = s.join("quin"), ignoring = s.join("rosa"), guest = s.join("sami");
            walk(host, 9.5, 66, 9.5);
            // rosa turns requests off. The direct /tpa to her is answered as if she were offline,
            // and /tpaall counts only sami, hence "1 players".
            s.run(ignoring, "/tpignore");
            s.run(host, "/tpa rosa");
            s.run(host, "/tpaall");
            s.run(ignoring, "/tpaccept");
            s.run(guest, "/tpaccept");
            s.tick(20);
            assertEquals(9.5, guest.m_20185_());
            // rosa is still at 0.5, where she joined, as her /tpaccept had no request to accept.
            assertEquals(0.5, ignoring.m_20185_());
            assertTrue(s.said(host).contains("No player named rosa is online.\nRequest sent to 1 players."), s.said(host));
        }
    }

    @Test
    void a_warmup_ends_on_tpcancel_on_a_step_away_and_on_a_hit(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer player = s.join("tove");
            walk(player, 50.5, 64, 50.5);
            s.run(player, "/sethome");
            walk(player, 0.5, 64, 0.5);
            // Each /home starts a one-second warm-up that is ended a different way: by /tpcancel,
            // by a step to x 2, and by damage.
            s.run(player, "/home");
            s.run(player, "/tpcancel");
            s.run(player, "/home");
            walk(player, 2, 64, 0.5);
            s.tick(1);
            s.run(player, "/home");
            player.hurt(player.m_269291_().m_269264_(), 1);
            s.tick(20);
            // x stays at 2, the spot of the step away, because no warm-up ran to its end.
            assertEquals(2, player.m_20185_());
            assertTrue(s.said(player).endsWith("""
                    Teleport cancelled.
                    Teleport cancelled.
                    Teleporting in 1 seconds... don't move.
                    Teleport cancelled: you moved.
                    Teleport cancelled.
                    Teleporting in 1 seconds... don't move.
                    Teleport cancelled: you took damage.
                    Teleport cancelled."""), s.said(player));
        }
    }

    @Test
    void rtp_lands_on_safe_ground_within_the_ring_and_not_in_a_world_left_out(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND + "[randomTeleport]\nminRadius = 3\nmaxRadius = 4\n")) {
            // A solid 11 by 11 floor at y 70 round the origin gives every spot in the ring ground
            // to land on. Standing on it puts the player at y 71.
            for (int x = -5; x <= 5; x++)
                for (int z = -5; z <= 5; z++)
                    s.server.m_129783_().m_7731_(new BlockPos(x, 70, z), Blocks.REDSTONE_BLOCK.m_49966_(), 3);
            ServerPlayer player = s.join("uli");
            s.run(player, "/rtp");
            s.tick(20);
            assertEquals(71, player.m_20186_());
            // Distance is measured from 0.5, 0.5, where the player joined. The accepted 2 to 5 is
            // the configured 3 to 4 ring with one block of slack each way.
            double from = Math.hypot(player.m_20185_() - 0.5, player.m_20189_() - 0.5);
            assertTrue(from >= 2 && from <= 5, "at " + from);

            // The player is moved by hand into another world, with no warm-up, and /rtp must be
            // refused there.
            player.m_8999_(s.server.m_129880_(Level.f_46429_), 0, 64, 0, 0, 0);
            assertEquals(0, s.run(player, "/rtp"));
            assertTrue(s.said(player).endsWith("Random teleport does not work in this world."), s.said(player));
        }
    }

    @Test
    void bsp_core_zones_refuse_homes_landings_and_departures_where_they_say(@TempDir Path world) throws Exception {
        // Far from where any other test goes, as zones stay for the JVM.
        BspZones.add(new BspZones.Zone(Level.f_46428_, new BlockPos(10000, 0, 0), new BlockPos(10010, 100, 10),
                Set.of("set_home", "teleport_in")));
        // The second zone, 100 blocks east of the first, forbids only leaving, so a /warp started
        // inside it is refused.
        BspZones.add(new BspZones.Zone(Level.f_46428_, new BlockPos(10100, 0, 0), new BlockPos(10110, 100, 10),
                Set.of("teleport_out")));
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer admin = s.join("vic"), player = s.join("wyn");
            s.op(admin);
            walk(admin, 10005.5, 64, 5.5);
            // vault lies inside the first zone, which forbids arriving there.
            s.run(admin, "/setwarp vault");
            walk(player, 10005.5, 64, 5.5);
            s.run(player, "/sethome");
            // Setting a home fails in the first zone but works in the second. That home, called
            // home by default, is where the later /home goes.
            walk(player, 10105.5, 64, 5.5);
            s.run(player, "/sethome");
            s.run(player, "/warp vault");
            walk(player, 10050.5, 64, 5.5);
            // From 10050.5, between the zones, the warp is refused at its landing instead.
            s.run(player, "/warp vault");
            s.run(player, "/home");
            s.tick(20);
            // /home lands inside the teleport_out zone, since only leaving it is forbidden.
            assertEquals(10105.5, player.m_20185_());
            assertTrue(s.said(player).startsWith("""
                    You can't set a home here.
                    Home home set.
                    You can't teleport out of here.
                    You can't teleport there."""), s.said(player));
        }
    }
}
