package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.compat.BspCore;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Store credit: the ticket pays first and the bank pays the rest; a refund puts the
 * credit back on the ticket and only the bank's share back in the bank.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class StoreCreditGameTests {

    private static final String EMPTY = "empty";

    private static ServerPlayer withPieces(GameTestHelper h, long pieces) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        if (pieces > 0) BspBank.credit(h.m_177100_().m_7654_(),
                player.m_20148_(), pieces, "test", "test", ok -> { });
        return player;
    }

    private static void ticket(GameTestHelper h, ServerPlayer player, long pieces) {
        // Checked against the amount already there, so the ticket must add to any credit the
        // player held before.
        long before = BspCore.teleportPieces(player);
        BspCore.testTeleportTicket(player, pieces);
        h.m_246336_(BspCore.teleportPieces(player) == before + pieces,
                "the ticket adds " + pieces + " to what the player can pay with: "
                        + before + " -> " + BspCore.teleportPieces(player));
    }

    @GameTest(m_177046_ = EMPTY)
    public static void credit_pays_first_and_the_bank_pays_the_rest(GameTestHelper h) {
        ServerPlayer player = withPieces(h, 1000);
        // Baseline read back, not assumed to be 1000.
        long bank = BspCore.pieces(player);
        ticket(h, player, 500);
        h.m_246336_(BspCore.teleportPieces(player) == bank + 500,
                "spendable is the bank plus the credit: "
                        + BspCore.teleportPieces(player));

        // 800 of a 1500 purse: the ticket is spent whole, the bank covers 300.
        final AccessChecks.Paid[] paid = {null};
        // A result with no rules and no price of its own, so the 800 passed here is the whole
        // price. The one-slot array lets the lambda store the Paid, since a lambda captures only
        // effectively final locals. It stays null if the charge is refused.
        AccessChecks.charge(player,
                new AccessChecks.Result(null, 0, 0, List.of()),
                0, 800, "test warp", p -> paid[0] = p);
        h.m_246336_(paid[0] != null && paid[0].pieces() == 800, "800 pieces paid: " + paid[0]);
        BspCore.Payment payment = paid[0].payment();
        h.m_246336_(payment != null && payment.credit() == 500 && payment.bank() == 300
                        && payment.ticketSpent(), "the ticket's 500 first, then 300 from the bank: " + payment);
        h.m_246336_(BspCore.pieces(player) == bank - 300,
                "the bank lost 300: " + BspCore.pieces(player));
        // Spendable is now the bank alone: bank - 300, with nothing left on the ticket.
        h.m_246336_(BspCore.teleportPieces(player) == bank - 300,
                "and no credit is left: " + BspCore.teleportPieces(player));
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_move_that_fails_puts_the_credit_back_on_the_ticket(GameTestHelper h) {
        ServerPlayer player = withPieces(h, 1000);
        long bank = BspCore.pieces(player);
        ticket(h, player, 500);

        // 300 pieces, all credit: nothing needed the bank.
        final AccessChecks.Paid[] paid = {null};
        AccessChecks.charge(player,
                new AccessChecks.Result(null, 0, 0, List.of()),
                0, 300, "test warp", p -> paid[0] = p);
        h.m_246336_(paid[0] != null && paid[0].payment() != null
                        && paid[0].payment().credit() == 300 && paid[0].payment().bank() == 0,
                "paid with credit: " + paid[0]);

        // The move did not happen: the credit goes back on the ticket, the bank untouched.
        AccessChecks.refund(h.m_177100_().m_7654_(), paid[0], player);
        // All 300 was credit, so the bank is exactly where it started and the ticket is back to
        // 500.
        h.m_246336_(BspCore.pieces(player) == bank,
                "nothing goes into the bank: " + BspCore.pieces(player));
        h.m_246336_(BspCore.teleportPieces(player) == bank + 500,
                "the credit goes back on the ticket: "
                        + BspCore.teleportPieces(player));
        // A second refund of the same payment gives nothing more.
        AccessChecks.refund(h.m_177100_().m_7654_(), paid[0], player);
        // Refunding the same Paid again must change neither total.
        h.m_246336_(BspCore.pieces(player) == bank
                        && BspCore.teleportPieces(player) == bank + 500,
                "a second refund gives nothing more");

        // A move that touches the bank returns only the bank's share.
        paid[0] = null;
        // paid was reset first, so a refused charge shows as null rather than the old payment.
        // Here 700 = 500 from the ticket + 200 from the bank.
        AccessChecks.charge(player,
                new AccessChecks.Result(null, 0, 0, List.of()),
                0, 700, "test warp", p -> paid[0] = p);
        h.m_246336_(paid[0] != null && paid[0].payment() != null
                        && paid[0].payment().credit() == 500 && paid[0].payment().bank() == 200,
                "500 from the ticket, 200 from the bank: " + paid[0]);
        AccessChecks.refund(h.m_177100_().m_7654_(), paid[0], player);
        // The bank returns to its start. The ticket is not checked here.
        h.m_246336_(BspCore.pieces(player) == bank,
                "only the bank's 200 goes back to the bank: "
                        + BspCore.pieces(player));

        // A charge refused on an item rule leaves the bank and the ticket as they were.
        BspCore.testTeleportTicket(player, 500L);
        // An ITEM rule asking for one ender pearl. The result also carries 300, and a refusal must
        // take neither credit nor bank.
        AccessRule pearl = AccessRule
                .of("ITEM", "minecraft:ender_pearl", 1, true);
        paid[0] = null;
        AccessChecks.charge(player,
                new AccessChecks.Result(null, 0, 300, List.of(pearl)),
                0, 0, "test portal", p -> paid[0] = p);
        h.m_246336_(paid[0] == null, "refused");
        h.m_246336_(BspCore.pieces(player) == bank
                        && BspCore.teleportPieces(player) == bank + 500,
                "and the credit is back on the ticket: "
                        + BspCore.teleportPieces(player));
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void credit_with_an_empty_bank_is_not_refused(GameTestHelper h) {
        // Credit alone, with an empty bank, is enough to pass a rule and pay.
        ServerPlayer player = withPieces(h, 0);
        long bank = BspCore.pieces(player);
        h.m_246336_(bank == 0, "the test player's bank is empty: " + bank);
        ticket(h, player, 500);

        // A PIECES rule passes on the ticket alone...
        AccessRule rule =
                AccessRule.of("PIECES", "", 400, false);
        // 400 needed, with 500 on the ticket and 0 in the bank.
        AccessChecks.Result rules =
                AccessChecks.evaluate(
                        player, List.of(rule),
                        AccessGrant.Kind.WARP, "test");
        h.m_246336_(rules.ok(), "a PIECES rule passes on credit alone: " + rules.refusal());

        // ...and the charge takes it all from the ticket.
        final AccessChecks.Paid[] paid = {null};
        // The price passed is 0, so the 400 charged comes from the rule result itself.
        AccessChecks.charge(player, rules, 0, 0, "test warp",
                p -> paid[0] = p);
        h.m_246336_(paid[0] != null && paid[0].payment() != null, "paid: " + paid[0]);
        BspCore.Payment payment = paid[0].payment();
        h.m_246336_(payment.credit() == 400 && payment.bank() == 0
                        && payment.creditLeft() == 100 && !payment.ticketSpent(),
                "all from the ticket, 100 left on it: " + payment);

        // What the ticket cannot cover is still refused, before anything is taken.
        paid[0] = null;
        // 101 is one more than the 100 left, with an empty bank. The refusal must come before any
        // of the 100 is taken.
        AccessChecks.charge(player,
                new AccessChecks.Result(null, 0, 0, List.of()),
                0, 101, "test warp", p -> paid[0] = p);
        h.m_246336_(paid[0] == null
                        && BspCore.teleportPieces(player) == 100,
                "more than the credit left, with no bank, is refused and nothing taken");
        h.m_177412_();
    }
}
