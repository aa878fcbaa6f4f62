/*
 * Gametests for portal warm-ups: a core is placed with a chosen warm-up length, and a connected
 * mock player is put in the server's player list. The test then calls Portals.go or Portals.travel
 * and steps PortalWarmup.tick(server) by hand, so every tick is counted exactly. Between ticks it
 * moves the player, toggles crouching or posts a hurt event, then checks isWarming, ticksLeft and
 * the player's position. Each test takes the player out of the list in its finally block, so no
 * player outlives its test.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.mixin.PlayerListAccessor;
import com.tortavik.bsp_teleport.portal.PortalDestination;
import com.tortavik.bsp_teleport.portal.PortalWarmup;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.registry.ModBlocks;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The warm-up through the same door a walk-in uses — {@code Portals.go}: it keeps the player still for
 * the length and then moves them, a crouch or a hit cancels it without a move, and a Back entry takes
 * the player to their /back spot or says why not.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class PortalWarmupGameTests {

    /**
     * Structure template name used by every test here.
     */
    private static final String EMPTY = "empty";

    /**
     * Returns the server's own player list through the mixin accessor; it is changed in place,
     * which is why each add below is paired with a remove in finally.
     */
    private static List<ServerPlayer> writable(MinecraftServer server) {
        return ((PlayerListAccessor) server.m_6846_()).bsp_teleport$players();
    }

    /**
     * Places the core block at test position (1,1,1), casts the block entity there and sets its
     * warm-up in seconds; a length of 0 makes a trip happen without waiting.
     */
    private static PortalCoreBlockEntity core(GameTestHelper h, int warmup) {
        BlockPos corePos = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_7731_(corePos, ModBlocks.PORTAL_CORE.get().m_49966_(), 3);
        PortalCoreBlockEntity core = (PortalCoreBlockEntity) h.m_177100_().m_7702_(corePos);
        if (core == null) h.m_177284_("no core block entity");
        core.setWarmupSeconds(warmup);
        return core;
    }

    /** A destination in this world on this server, at the given point of the test area. */
    private static Destination here(GameTestHelper h, int x, int z) {
        // The destination is on this server and in this level, with the point built from the
        // test-area block at (x, 1, z) and an empty last field.
        Vec3 v = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 1, z)));
        return new Destination(TeleportConfig.serverName(), h.m_177100_().m_46472_().m_135782_().toString(),
            v.f_82479_, v.f_82480_, v.f_82481_, "");
    }

    /**
     * True when the player stands within 0.01 blocks of the destination point, which is tight
     * enough to tell a finished move from the starting spot.
     */
    private static boolean at(ServerPlayer player, Destination d) {
        return player.m_20182_().m_82554_(new Vec3(d.x(), d.y(), d.z())) < 0.01;
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_held_warmup_counts_down_keeps_the_player_still_then_moves_them(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        PortalCoreBlockEntity core = core(h, 1); // 20 ticks
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        Vec3 start = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 1, 3)));
        player.m_146884_(start);
        writable(server).add(player);
        try {
            Destination to = here(h, 4, 4);
            // The hold is given as the start point with yaw and pitch 0, so the spot the player is
            // pinned to is known before the first tick.
            Portals.go(core, player, to, new PortalWarmup.Hold(start, 0f, 0f), false);

            // Right after go nothing has ticked, so 1 s must show as the full 20 ticks.
            if (!PortalWarmup.isWarming(player) || PortalWarmup.ticksLeft(player) != 20) {
                h.m_177284_("a 1 s warm-up should be counting 20 ticks, got " + PortalWarmup.ticksLeft(player));
                return;
            }
            // they got knocked off the field: the hold puts them back
            player.m_146884_(start.m_82520_(2, 0, 0));
            // The player was pushed 2 blocks along x; a single tick must bring them back to start.
            PortalWarmup.tick(server);
            if (player.m_20182_().m_82554_(start) > 0.01) {
                h.m_177284_("the hold did not put the player back: " + player.m_20182_());
                return;
            }
            // Ticks 2 to 19: 19 of the 20 ticks are used up, so the player must still be warming
            // and not yet at the destination.
            for (int i = 0; i < 18; i++) PortalWarmup.tick(server);
            if (!PortalWarmup.isWarming(player) || at(player, to)) {
                h.m_177284_("the player went before the warm-up ended");
                return;
            }
            // The 20th tick ends the warm-up and must make the move.
            PortalWarmup.tick(server);
            if (PortalWarmup.isWarming(player) || !at(player, to)) {
                h.m_177284_("the player should have gone at the end of the warm-up: " + player.m_20182_());
                return;
            }
            h.m_177412_();
        } finally {
            writable(server).remove(player);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_walk_in_is_held_and_a_crouch_or_a_hit_cancels_the_warmup(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // At 3 s, or 60 ticks, no warm-up in this test can run out during the few ticks it steps.
        PortalCoreBlockEntity core = core(h, 3);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        Vec3 start = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 1, 3)));
        player.m_146884_(start);
        writable(server).add(player);
        try {
            Destination to = here(h, 4, 4);
            Portals.go(core, player, to, null, false); // no hold yet: the counter pins them next tick

            // a move after the walk-in: the hold puts them back where they touched the field
            player.m_146884_(start.m_82520_(0, 0, 1));
            PortalWarmup.tick(server);
            // Held at start, the spot where the player stood when go ran, not the spot one block
            // along z where they were moved.
            if (!PortalWarmup.isWarming(player) || player.m_20182_().m_82554_(start) > 0.01) {
                h.m_177284_("a walk-in should be held where it touched the field, got warming="
                    + PortalWarmup.isWarming(player) + " at " + player.m_20182_());
                return;
            }

            // crouching cancels outright, without a move
            player.m_20260_(true);
            PortalWarmup.tick(server);
            // Being away from the destination proves the crouch cancelled the warm-up instead of
            // finishing it.
            if (PortalWarmup.isWarming(player) || at(player, to)) {
                h.m_177284_("a crouch should cancel without a move");
                return;
            }
            // a crouch already held when the warm-up begins does not cancel it
            Portals.go(core, player, to, null, false);
            // The player is still crouching from the step above, and the new warm-up must survive
            // this tick.
            PortalWarmup.tick(server);
            if (!PortalWarmup.isWarming(player)) {
                h.m_177284_("a player who was crouching when the warm-up began should not be cancelled by it");
                return;
            }
            player.m_20260_(false);
            // This tick is not checked; the hurt step below expects some warm-up to be running and
            // then gone.
            PortalWarmup.tick(server);

            // being hurt cancels too, without a move
            MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(
                player, h.m_177100_().m_269111_().m_269264_(), 1f));
            if (PortalWarmup.isWarming(player) || at(player, to)) {
                h.m_177284_("being hurt should cancel without a move");
                return;
            }
            h.m_177412_();
        } finally {
            writable(server).remove(player);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_back_entry_takes_the_player_to_their_back_spot_or_says_why_not(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        PortalCoreBlockEntity core = core(h, 0); // no warm-up
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        Vec3 start = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 1, 3)));
        player.m_146884_(start);
        writable(server).add(player);
        try {
            // nowhere to go back to: the refusal is the warning, and nothing leaves
            Component why = Portals.backRefusal(player);
            if (why == null || !(why.m_214077_() instanceof TranslatableContents t)
                || !t.m_237508_().equals("message.bsp_teleport.portal.back_none")) {
                h.m_177284_("a player with no /back spot should get 'Nowhere to go back to', got " + why);
                return;
            }
            // Travel with the Back entry and no hold must leave the player at start, since the
            // refusal stops the trip.
            Portals.travel(core, player, PortalDestination.back(), null);
            if (player.m_20182_().m_82554_(start) > 0.01) {
                h.m_177284_("a player with no /back spot must stay");
                return;
            }

            // a /back spot on this server: the Back entry takes them there, and sets a new one
            // where they came from
            Destination spot = here(h, 5, 2);
            // Stores a /back spot for the player's UUID at the destination built above, which is
            // on this server, so backRefusal should now return null.
            Teleports.restore(player.m_20148_(), 0L, Position.fromDestination(spot));
            if (Portals.backRefusal(player) != null) {
                h.m_177284_("a local /back spot should be usable");
                return;
            }
            Portals.travel(core, player, PortalDestination.back(), null);
            if (!at(player, spot)) {
                h.m_177284_("the Back entry should land the player on their /back spot: " + player.m_20182_());
                return;
            }
            // After the trip /back should point to start; only x and z are compared, so the height
            // the position was stored at does not matter.
            Position after = Teleports.back(player);
            if (after == null || Math.abs(after.x() - start.f_82479_) > 0.01
                || Math.abs(after.z() - start.f_82481_) > 0.01) {
                h.m_177284_("after the trip /back should point where the player left from, got " + after);
                return;
            }
            h.m_177412_();
        } finally {
            writable(server).remove(player);
        }
    }
}
