/*
 * Three game tests drive the hold-and-resume flow of TeleportStartEvent through the real teleport
 * code and check the result after each step. Each test installs its own observer through listen(),
 * then starts moves with Teleports.start or RegionGuard.triggerMove and checks Teleports,
 * HeldMoves and TeleportService state. The bus listener and the static observer field are shared
 * by all tests. Each test therefore clears the observer and cancels or finishes its moves in a
 * finally block, so leftover state does not reach the next test.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.api.event.HeldMove;
import com.tortavik.bsp_teleport.api.event.TeleportStartEvent;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.teleport.HeldMoves;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.TeleportService;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The held-move surface asserted end to end: a listener defers, the move waits, resume carries
 * it on and posts the event again with resumed() set, and a hold ends on drop, on a newer move,
 * and after 30 seconds. The region-trigger path posting REGION is asserted here too, through
 * RegionGuard.triggerMove.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class HeldMoveGameTests {

    /**
     * The current test's observer. A single listener is registered on the event bus once and
     * forwards each event to it.
     */
    private static Consumer<TeleportStartEvent> listener;
    /**
     * Never reset, so the bus listener is added at most once per run however many tests call
     * listen().
     */
    private static boolean registered;

    private static void listen(Consumer<TeleportStartEvent> what) {
        // Later calls only swap the observer, so events are never forwarded twice to one test.
        if (!registered) {
            registered = true;
            MinecraftForge.EVENT_BUS.addListener((TeleportStartEvent e) -> {
                // Between tests the observer is null, and events posted then go nowhere.
                if (listener != null) {
                    listener.accept(e);
                }
            });
        }
        listener = what;
    }

    private static Destination here(GameTestHelper h) {
        // The destination is the helper's position for relative block (1, 2, 1), centred on x and
        // z by adding 0.5 to each.
        BlockPos at = h.m_177449_(new BlockPos(1, 2, 1));
        return new Destination("", h.m_177100_().m_46472_().m_135782_().toString(),
                at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, "");
    }

    /**
     * Every move started here is a HOME move with the fixed "test" text and a null last argument,
     * so events from this helper report kind "HOME".
     */
    private static boolean start(ServerPlayer player, GameTestHelper h) {
        return Teleports.start(player, here(h), Component.m_237113_("test"), TeleportKind.HOME, null);
    }

    @GameTest(m_177046_ = "empty")
    public static void a_held_move_resumes_once_and_says_it_was_resumed(GameTestHelper h) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        List<TeleportStartEvent> seen = new ArrayList<>();
        HeldMove[] held = new HeldMove[1];
        try {
            // Only this test's player is recorded. Only events not yet resumed are deferred, so
            // the resumed posting goes through without being held a second time.
            listen(e -> {
                if (e.player() != player) {
                    return;
                }
                seen.add(e);
                if (!e.resumed()) {
                    held[0] = e.defer();
                }
            });
            // A deferred move must neither report success nor enter warm-up while it is held.
            if (start(player, h) || Teleports.isWaiting(player)) {
                h.m_177284_("a held move is refused for now: no warm-up");
                return;
            }
            // Calling defer() again on the first event must return the very same handle. A second
            // call does not create a second hold.
            if (held[0] == null || !held[0].isLive() || !HeldMoves.isHeld(player)
                    || held[0] != seen.get(0).defer()) {
                h.m_177284_("defer() gives one live handle");
                return;
            }
            // resume() returns true only while the hold is live. In this test the resumed event is
            // not deferred, so the move carries on.
            if (!held[0].resume()) {
                h.m_177284_("resume() carries a live hold on");
                return;
            }
            // The resumed move posts a fresh event, marked resumed, carrying the same kind.
            if (seen.size() != 2 || !seen.get(1).resumed()
                    || !"HOME".equals(seen.get(1).kind()) || !seen.get(1).cause().isEmpty()) {
                h.m_177284_("the move posts the event again with resumed() set: " + seen.size());
                return;
            }
            // Resuming starts the normal warm-up, so the player is now waiting.
            if (!Teleports.isWaiting(player)) {
                h.m_177284_("the resumed move goes on to its warm-up");
                return;
            }
            // After one resume the handle is spent. A second resume returns false and posts no
            // third event.
            if (held[0].isLive() || held[0].resume() || seen.size() != 2) {
                h.m_177284_("a hold resumes once only");
                return;
            }
            h.m_177412_();
        } finally {
            listener = null;
            // Cancels the warm-up that the resumed move started, so the player is idle for the
            // next test.
            Teleports.cancel(player, "cancelled");
        }
    }

    @GameTest(m_177046_ = "empty")
    public static void a_hold_ends_on_drop_on_a_newer_move_and_after_thirty_seconds(GameTestHelper h) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // A one-element array so the lambda can read a flag that the test flips between moves.
        boolean[] defer = {true};
        HeldMove[] held = new HeldMove[1];
        try {
            listen(e -> {
                if (e.player() == player && defer[0]) {
                    held[0] = e.defer();
                }
            });
            // Dropped: the move it was holding is gone, and resuming an ended hold does nothing.
            start(player, h);
            HeldMove first = held[0];
            // Dropping ends the hold; the held move is abandoned rather than started.
            first.drop();
            if (first.isLive() || HeldMoves.isHeld(player) || first.resume()) {
                h.m_177284_("a dropped hold is over and cannot be resumed");
                return;
            }
            // A newer move replaces the held one; its event is not held again here.
            start(player, h);
            // The second start was deferred again, so held[0] now points at a fresh hold.
            HeldMove second = held[0];
            defer[0] = false;
            // With deferring switched off, this third move is not held, and by starting it ends
            // the second hold.
            start(player, h);
            if (second.isLive() || second.resume()) {
                h.m_177284_("a newer move replaces the held one");
                return;
            }
            // Clears the warm-up of the undeferred move, so the next start begins from an idle
            // player.
            Teleports.cancel(player, "cancelled");
            // And it ends by itself once 30 seconds have passed.
            defer[0] = true;
            start(player, h);
            HeldMove third = held[0];
            // The clock is passed in rather than waited for. At start + 29 000 ms the hold must
            // still be live.
            HeldMoves.expire(System.currentTimeMillis() + 29_000L);
            if (!third.isLive()) {
                h.m_177284_("a hold lives for its 30 seconds");
                return;
            }
            // Since the time is taken after start(), this value is at least 30 000 ms past the
            // moment of holding, so the hold must be gone.
            HeldMoves.expire(System.currentTimeMillis() + 30_000L);
            if (HeldMoves.isHeld(player) || third.resume()) {
                h.m_177284_("after 30 seconds the hold is over");
                return;
            }
            h.m_177412_();
        } finally {
            listener = null;
            Teleports.cancel(player, "cancelled");
        }
    }

    @GameTest(m_177046_ = "empty")
    public static void a_region_trigger_move_posts_region_with_its_cause(GameTestHelper h) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        Destination there = new Destination("BSP-Elsewhere", "minecraft:overworld", 100.5, 70.0, -16.5, "");
        List<TeleportStartEvent> seen = new ArrayList<>();
        List<TeleportStartEvent> region = new ArrayList<>();
        // The mode decides how this player's unresumed events are handled: "cancel" cancels them,
        // "defer" holds them, and any other value lets them through.
        String[] mode = {"cancel"};
        HeldMove[] held = new HeldMove[1];
        try {
            listen(e -> {
                // REGION events are counted before the player filter, so the shutdown check can
                // see events for any player, including the second one.
                if ("REGION".equals(e.kind())) {
                    region.add(e);
                }
                if (e.player() != player) {
                    return;
                }
                seen.add(e);
                if (e.resumed()) {
                    return;
                }
                if (mode[0].equals("cancel")) {
                    e.setCanceled(true);
                } else if (mode[0].equals("defer")) {
                    held[0] = e.defer();
                }
            });
            // The first trigger is cancelled by the listener. The event must still arrive with
            // kind REGION, cause EDGE and the destination's server.
            RegionGuard.triggerMove(player, there, "EDGE", false);
            if (seen.size() != 1 || !"REGION".equals(seen.get(0).kind())
                    || !"EDGE".equals(seen.get(0).cause()) || seen.get(0).resumed()
                    || !"BSP-Elsewhere".equals(seen.get(0).destination().server())) {
                h.m_177284_("a trigger move posts REGION with its cause and destination");
                return;
            }
            if (TeleportService.isDeparting(player)) {
                h.m_177284_("a cancelled trigger move leaves the player here");
                return;
            }
            // Held: the player waits until the hold is resumed.
            mode[0] = "defer";
            // The seen list now holds the cancelled EDGE event and this held TIMER event.
            RegionGuard.triggerMove(player, there, "TIMER", false);
            if (held[0] == null || !held[0].isLive() || TeleportService.isDeparting(player)) {
                h.m_177284_("a held trigger move waits");
                return;
            }
            held[0].resume();
            // The third recorded event is the resumed posting, which keeps the TIMER cause, and
            // the move then departs.
            if (seen.size() != 3 || !seen.get(2).resumed() || !"TIMER".equals(seen.get(2).cause())
                    || !TeleportService.isDeparting(player)) {
                h.m_177284_("resumed, the trigger move goes, its event saying resumed");
                return;
            }
            // On shutdown no event is posted and the move happens.
            TeleportService.finishDepartures();
            // Counts the REGION events seen so far, to show that the SHUTDOWN trigger adds none.
            int before = region.size();
            mode[0] = "cancel"; // cancellation has no effect during shutdown anyway
            ServerPlayer other = TestPlayers.mockServerPlayer(h);
            RegionGuard.triggerMove(other, there, "SHUTDOWN", false);
            // The count must not grow, and the other player must still depart.
            if (region.size() != before || !TeleportService.isDeparting(other)) {
                h.m_177284_("SHUTDOWN posts no event and moves the player");
                return;
            }
            h.m_177412_();
        } finally {
            listener = null;
            // Complete any departure this test started.
            TeleportService.finishDepartures();
        }
    }
}
