package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.teleport.PaidTrips;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Pieces tests.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class PiecesGameTests {

    private static final String EMPTY = "empty";
    /** A server of the network that needs access. */
    private static final String GATED = "TP-Gated-Test";

    /** A mock player that holds the given pieces in the bank. */
    private static ServerPlayer withPieces(GameTestHelper h, long pieces) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // The callback's result is ignored; each test's own balance check is what shows the credit
        // reached the bank.
        BspBank.credit(h.m_177100_().m_7654_(), player.m_20148_(), pieces, "test", "test", ok -> {});
        return player;
    }

    /** Pieces are taken from the bank and given back when the move cannot go. */
    @GameTest(m_177046_ = EMPTY)
    public static void pieces_come_from_the_bank_and_go_back_when_the_move_cannot_go(GameTestHelper h) {
        ServerPlayer player = withPieces(h, 5_000);
        long have = BspCore.pieces(player);
        // The check is "at least", not equal, so pieces already held under this player's id do not
        // fail it.
        h.m_246336_(have >= 5_000, "the test player has pieces: " + have);

        // The rule charge and the fixed warp cost are both paid from pieces.
        AccessChecks.Result rules = AccessChecks.evaluate(player,
                List.of(AccessRule.of("PIECES", "", 2_000, false)),
                AccessGrant.Kind.WARP, "test");
        h.m_246336_(rules.ok() && rules.pieces() == 2_000 && rules.coins() == 0,
            "a PIECES rule passes and asks 2000: " + rules);

        // One charge, two prices.
        AccessChecks.Paid[] paid = { null };
        // Zero extra coins and 500 fixed pieces on top of the rule's 2000 should make one payment
        // of 2500.
        AccessChecks.charge(player, rules, 0, 500, "test", p -> paid[0] = p);
        h.m_246336_(paid[0] != null && paid[0].pieces() == 2_500,
            "the rule and a 500-piece warp cost are paid together: " + paid[0]);
        h.m_246336_(BspCore.pieces(player) == have - 2_500, "2500 pieces were taken: " + BspCore.pieces(player));

        // Asking more than the balance is refused.
        long before = BspCore.pieces(player);
        // This is cleared so that a refused charge, which never calls back, leaves null here
        // rather than the earlier payment.
        paid[0] = null;
        // This result carries no rule charges, so only the fixed price counts, and it is one piece
        // more than the balance.
        AccessChecks.charge(player, new AccessChecks.Result(null, 0, 0, List.of()), 0,
            (int) before + 1, "test", p -> paid[0] = p);
        h.m_246336_(paid[0] == null, "more than the balance is refused");
        h.m_246336_(BspCore.pieces(player) == before, "and nothing is taken");

        // A missing item to use up refuses the move and gives the pieces back.
        AccessRule pearl = AccessRule.of("ITEM", "minecraft:ender_pearl", 1, true);
        // The result asks for 1000 pieces and one pearl to use up, but this player holds no pearl.
        // The pieces are taken and must come back.
        AccessChecks.charge(player, new AccessChecks.Result(null, 0, 1_000, List.of(pearl)), 0, 0, "test", p -> paid[0] = p);
        h.m_246336_(paid[0] == null, "an item to use up that is gone by the bank's answer refuses the move");
        h.m_246336_(BspCore.pieces(player) == before, "and the pieces are given back: " + BspCore.pieces(player));

        // Two huge prices must not wrap around to a negative (free) price.
        AccessChecks.Result huge = AccessChecks.evaluate(player, List.of(
            AccessRule.of("PIECES", "", Integer.MAX_VALUE, false),
                AccessRule.of("PIECES", "", Integer.MAX_VALUE, false)),
                AccessGrant.Kind.WARP, "test");
        // Added as ints, MAX_VALUE + MAX_VALUE wraps to -2, which any balance would cover. Capped
        // at MAX_VALUE, the total stays above what anyone holds, so the check must fail.
        h.m_277053_(huge.ok(),
            "two huge prices add up to more than anyone holds, not to a negative (free) price");
        // The sum is capped at MAX_VALUE rather than wrapping, for example MAX_VALUE + 5 gives
        // MAX_VALUE.
        h.m_246336_(AccessChecks.sum(Integer.MAX_VALUE, 5) == Integer.MAX_VALUE, "sums stop at the largest int");
        h.m_177412_();
    }

    /** A failed move gives back everything it took. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_move_that_fails_gives_back_pieces_coins_and_items(GameTestHelper h) {
        ServerPlayer player = withPieces(h, 5_000);
        // Three are put in hand so that using up two leaves exactly one, which the count check
        // below expects.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42584_, 3));
        BspCore.giveCoins(player, 50);

        long pieces = BspCore.pieces(player);
        int coins = BspCore.coins(player);
        h.m_246336_(coins >= 50, "the test player carries coins: " + coins);

        // Pieces, coins and two pearls are taken for one portal use.
        AccessRule pearl = AccessRule.of("ITEM", "minecraft:ender_pearl", 2, true);
        AccessChecks.Result rules = AccessChecks.evaluate(player,
                List.of(pearl, AccessRule.of("COINS", "", 20, false)),
                AccessGrant.Kind.PORTAL, "test");
        AccessChecks.Paid[] paid = { null };
        // The fixed price is 1000 pieces and no coins. The 20 coins and two pearls come from the
        // rules.
        AccessChecks.charge(player, rules, 0, 1_000, "test", p -> paid[0] = p);
        h.m_246336_(paid[0] != null, "paid: " + paid[0]);
        h.m_246336_(BspCore.pieces(player) == pieces - 1_000
                && BspCore.coins(player) == coins - 20
                && player.m_21205_().m_41613_() == 1,
            "1000 pieces, 20 coins and 2 pearls were taken");

        // A move that never runs gives them all back.
        AccessChecks.refund(h.m_177100_().m_7654_(), paid[0], player);
        h.m_246336_(BspCore.pieces(player) == pieces, "the pieces are back: " + BspCore.pieces(player));
        h.m_246336_(BspCore.coins(player) == coins, "the coins are back: " + BspCore.coins(player));
        // This counts the whole inventory, so pearls given back into a different slot still count.
        h.m_246336_(player.m_150109_().m_18947_(Items.f_42584_) == 3,
            "the pearls are back: " + player.m_150109_().m_18947_(Items.f_42584_));
        h.m_177412_();
    }

    /** The person who left through the proxy keeps the ticket. The person who crashed gets it back. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_paid_switch_to_another_server_is_given_back_unless_the_player_left_through_the_proxy(GameTestHelper h) {
        // A crash before the switch gives everything back.
        ServerPlayer crashed = withPieces(h, 100);
        long start = BspCore.pieces(crashed);
        // The payment was 3 coins and 400 pieces. On a logout before the switch, the coins come
        // back as pieces too, which is why the expected sum uses coinsAsPieces(3).
        PaidTrips.watch(crashed, new AccessChecks.Paid(crashed.m_20148_(), "test", 3, 400, List.of()), "BSP-Elsewhere", null);
        PaidTrips.onLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(crashed));
        h.m_246336_(BspCore.pieces(crashed) == start + 400 + BspCore.coinsAsPieces(3),
            "a crash before the switch gives it all back: " + BspCore.pieces(crashed));

        // Asked first means nothing goes back.
        ServerPlayer moved = withPieces(h, 100);
        long movedStart = BspCore.pieces(moved);
        PaidTrips.watch(moved, new AccessChecks.Paid(moved.m_20148_(), "test", 0, 400, List.of()), "BSP-Elsewhere", null);
        // Once the switch has been asked for, a logout counts as leaving through the proxy, so
        // nothing is given back.
        PaidTrips.asked(moved);
        PaidTrips.onLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(moved));
        h.m_246336_(BspCore.pieces(moved) == movedStart,
            "a player who left through the proxy keeps nothing back: " + BspCore.pieces(moved));

        // If the switch does not happen, give back both the pieces and the timer.
        ServerPlayer stuck = withPieces(h, 100);
        long stuckStart = BspCore.pieces(stuck);
        boolean[] undone = { false };
        PaidTrips.watch(stuck, new AccessChecks.Paid(stuck.m_20148_(), "test", 0, 400, List.of()), "BSP-Elsewhere", () -> undone[0] = true);
        PaidTrips.asked(stuck);
        // At 10 seconds the watch must still be open. At 60 seconds it must have ended with a
        // refund and the undo callback run.
        PaidTrips.expireForTest(stuck, 10_000L);
        h.m_246336_(PaidTrips.watching(stuck) && BspCore.pieces(stuck) == stuckStart,
            "ten seconds is not yet a failed switch");
        PaidTrips.expireForTest(stuck, 60_000L);
        h.m_277053_(PaidTrips.watching(stuck), "the watch ends");
        h.m_246336_(BspCore.pieces(stuck) == stuckStart + 400 && undone[0],
            "a switch that never went through gives the pieces and the cooldown back");

        // A second paid move straight after the ask leaves the first as made.
        ServerPlayer retry = withPieces(h, 100);
        long retryStart = BspCore.pieces(retry);
        PaidTrips.watch(retry, new AccessChecks.Paid(retry.m_20148_(), "test", 0, 400, List.of()), "BSP-Elsewhere", null);
        PaidTrips.asked(retry);
        // A new watch straight after an ask keeps the 400 as spent and refunds nothing.
        PaidTrips.watch(retry, new AccessChecks.Paid(retry.m_20148_(), "test", 0, 300, List.of()), "BSP-Elsewhere", null);
        h.m_246336_(BspCore.pieces(retry) == retryStart,
            "a second move straight after the ask leaves the first as made");
        // Ten seconds after the ask, a retry gives the earlier payment back.
        PaidTrips.asked(retry);
        // After aging 10 seconds past the ask, the next watch gives back the latest payment (300),
        // not the first 400.
        PaidTrips.agedForTest(retry, 10_000);
        PaidTrips.watch(retry, new AccessChecks.Paid(retry.m_20148_(), "test", 0, 200, List.of()), "BSP-Elsewhere", null);
        h.m_246336_(BspCore.pieces(retry) == retryStart + 300,
            "a retry ten seconds after the ask gives the first back: " + BspCore.pieces(retry));
        // Watches are shared state, so they are cleared so that none leak into other tests.
        PaidTrips.clear();
        h.m_177412_();
    }

    /**
     * /tpnow takes its price only when the move starts.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void tpnow_takes_its_price_only_with_a_move_that_happens(GameTestHelper h) {
        // The settings are global. They are saved here and put back in finally, even when a check
        // throws.
        int oldPrice = TeleportConfig.SKIP_COOLDOWN_COINS.get();
        int oldWarmup = TeleportConfig.WARMUP_SECONDS.get();
        boolean oldAccess = TeleportConfig.ACCESS_ENABLED.get();
        try {
            TeleportConfig.SKIP_COOLDOWN_COINS.set(5);
            // With no warmup the move happens at once, so the position can be checked on the next
            // line.
            TeleportConfig.WARMUP_SECONDS.set(0);
            ServerPlayer player = TestPlayers.mockServerPlayer(h);
            BspCore.giveCoins(player, 20);
            int coins = BspCore.coins(player);
            String world = h.m_177100_().m_46472_().m_135782_().toString();

            // A missing target world refuses the paid retry, and nothing is taken.
            Teleports.restore(player.m_20148_(), System.currentTimeMillis() + 60_000, null);
            Destination nowhere = new Destination("", "bsp_teleport:no_such_world", 5.5, 90, 5.5, "");
            h.m_277053_(Teleports.start(player, nowhere, Component.m_237113_("x"), TeleportKind.HOME, null),
                "the cooldown refuses it first");
            h.m_277053_(Teleports.payAndRetry(player), "then the missing world refuses it");
            h.m_246336_(BspCore.coins(player) == coins, "and /tpnow took nothing: " + BspCore.coins(player));
            h.m_246336_(Teleports.cooldownLeft(player) > 0, "the cooldown is still there");

            // A real destination starts after payment.
            Destination there = new Destination("", world, 30.5, 90, 30.5, "");
            // The cooldown is still running, so this is refused too. Its result is ignored; it
            // only sets up the retry that payAndRetry pays for.
            Teleports.start(player, there, Component.m_237113_("x"), TeleportKind.HOME, null);
            h.m_246336_(Teleports.payAndRetry(player), "/tpnow starts it");
            h.m_246336_(BspCore.coins(player) == coins - 5, "and takes the price: " + BspCore.coins(player));
            h.m_246336_(Math.abs(player.m_20185_() - 30.5) < 1 && Math.abs(player.m_20189_() - 30.5) < 1,
                "with the move: " + player.m_20182_());

            // /rtp repeats the search only after payment.
            Teleports.restore(player.m_20148_(), System.currentTimeMillis() + 60_000, null);
            int beforeRtp = BspCore.coins(player);
            // The counter shows that the search is deferred until payment and then runs exactly
            // once.
            int[] searches = { 0 };
            Destination found = new Destination("", world, -40.5, 90, 12.5, "");
            BooleanSupplier search = () -> {
                searches[0]++;
                return Teleports.start(player, found, Component.m_237113_("random"), TeleportKind.RANDOM, null);
            };
            h.m_277053_(Teleports.refuseRandom(player, search), "the cooldown refuses the /rtp");
            h.m_246336_(searches[0] == 0, "before any search");
            h.m_246336_(Teleports.payAndRetry(player), "/tpnow searches and starts the move");
            h.m_246336_(searches[0] == 1, "the search ran once: " + searches[0]);
            h.m_246336_(Math.abs(player.m_20185_() + 40.5) < 1 && Math.abs(player.m_20189_() - 12.5) < 1,
                "to the spot it found: " + player.m_20182_());
            h.m_246336_(BspCore.coins(player) == beforeRtp - 5, "and the price went with it: " + BspCore.coins(player));

            // A paid retry that the access gate refuses goes ahead once access is granted, and pays
            // the skip once.
            TeleportConfig.ACCESS_ENABLED.set(true);
            TeleportData.get(h.m_177100_().m_7654_()).setRestricted(GATED, true);
            Teleports.restore(player.m_20148_(), System.currentTimeMillis() + 60_000, null);
            int beforeGate = BspCore.coins(player);
            Teleports.start(player, new Destination(GATED, world, 0.5, 90, 0.5, ""), Component.m_237113_("x"),
                TeleportKind.HOME, null);
            h.m_277053_(Teleports.payAndRetry(player), "the access gate refuses the paid retry");
            AccessService.grant(h.m_177100_().m_7654_(), player.m_20148_(), AccessGrant.Kind.SERVER, GATED,
                AccessGrant.Tier.RENT, 1);
            AccessService.resumeTrip(player, AccessGrant.Kind.SERVER, GATED);
            h.m_246336_(BspCore.coins(player) == beforeGate - 5,
                "the granted trip goes with the skip, paid once: " + BspCore.coins(player));
            h.m_177412_();
        } finally {
            TeleportConfig.SKIP_COOLDOWN_COINS.set(oldPrice);
            TeleportConfig.WARMUP_SECONDS.set(oldWarmup);
            TeleportConfig.ACCESS_ENABLED.set(oldAccess);
            TeleportData.get(h.m_177100_().m_7654_()).setRestricted(GATED, false);
            // The trip to the gated server is watched until it lands; no watch may leak.
            PaidTrips.clear();
        }
    }

    /**
     * A warp saved without the pieces field pays in coins; a new one pays in pieces.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_warp_saved_before_pieces_pays_in_coins_and_a_new_one_in_pieces(GameTestHelper h) {
        Position at = new Position("BSP-Test", "minecraft:overworld", 0.0, 64.0, 0.0, 0.0F, 0.0F);

        // A new warp uses pieces and stores that choice.
        Warp fresh = new Warp("market", at, 250, false);
        h.m_246336_(fresh.pieces(), "a new warp starts in pieces");
        h.m_246336_(Warp.load(fresh.save()).pieces(), "and keeps it when saved and loaded");

        // Remove the pieces field to look like an older save.
        CompoundTag old = fresh.withCost(250, false).save();
        old.m_128473_("CostPieces");
        Warp loaded = Warp.load(old);
        h.m_277053_(loaded.pieces(), "a warp saved without the pieces field loads as coins");
        h.m_246336_(loaded.cost() == 250, "with its cost: " + loaded.cost());
        h.m_177412_();
    }
}
