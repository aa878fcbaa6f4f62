/*
 * Game tests for time-of-day access rules, built from windows placed relative to the current
 * minute so that one is open now and the other is shut. The first test evaluates the rules
 * directly through AccessChecks and checks the refusal text, the opensAt results and how
 * AccessRule.add joins two windows. The second test stores the rules on a temporary warp and asks
 * Portals whether an entry to it is shut. That warp is removed in finally.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.OpenHours;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.portal.Portals;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Opening hours, for real. */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class OpenHoursGameTests {

    private static final String EMPTY = "empty";
    /**
     * Name of the temporary warp that the portal test writes and deletes; the first test passes it
     * only as the target name to evaluate.
     */
    private static final String WARP = "tp_test_hours";

    /** A window starting at "now + fromMinutes" and lasting lengthMinutes. */
    private static String window(int fromMinutes, int lengthMinutes) {
        // Minutes of the day wrap at 1440, and floorMod keeps negative offsets in range. At now =
        // 1439, window(-2, 5) starts at 1437 and ends at (1437 + 5) % 1440 = 2, a window across
        // midnight; at now = 600 it spans minutes 598 to 603.
        int start = Math.floorMod(OpenHours.now() + fromMinutes, 1440);
        return OpenHours.hhmm(start) + "-" + OpenHours.hhmm((start + lengthMinutes) % 1440);
    }

    @GameTest(m_177046_ = "empty")
    public static void a_time_rule_refuses_outside_its_hours_and_says_when_it_opens(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.newPlayer(helper);
        if (Permissions.isAdmin(player)) { helper.m_177284_("the mock player should not be an admin"); return; }

        // window(-2, 5) contains the current minute with a few minutes to spare on each side;
        // window(10, 30) begins ten minutes ahead, so it is shut now.
        AccessRule open = AccessRule.of("TIME", window(-2, 5), 0, false);
        AccessRule shut = AccessRule.of("TIME", window(10, 30), 0, false);
        // The checks below need AccessRule.of to return a rule for both window strings.
        helper.m_246336_(open != null && shut != null, "the windows read");

        // Open right now: the rule passes.
        helper.m_246336_(AccessChecks.evaluate(player, List.of(open), AccessGrant.Kind.WARP, WARP).ok(),
                "open now: the rule passes");

        // Closed: the refusal names the next opening and the zone it is in.
        AccessChecks.Result refused = AccessChecks.evaluate(player, List.of(shut), AccessGrant.Kind.WARP, WARP);
        helper.m_277053_(refused.ok(), "closed now: the rule refuses");
        String said = refused.refusal().getString();
        // The expected opening is the start of the shut window, recomputed from the current minute
        // the same way window does it.
        String opens = OpenHours.hhmm(Math.floorMod(OpenHours.now() + 10, 1440));
        helper.m_246336_(said.contains(opens) && said.contains(OpenHours.zone().getId()),
                "the refusal names the opening time and zone: " + said);
        // Expected opensAt values: non-negative for the shut rule, -2 for a rule that is open now,
        // and -1 for an empty list.
        helper.m_246336_(AccessChecks.opensAt(List.of(shut)) >= 0 && AccessChecks.opensAt(List.of(open)) == -2
                        && AccessChecks.opensAt(List.of()) == -1,
                "the band's open state");

        // Two windows of one filter join into one rule, open in either window.
        List<AccessRule> joined = AccessRule.add(List.of(shut), open);
        // Both are TIME rules with the same other arguments, so add is expected to fold the second
        // into the first, giving one rule with two windows.
        helper.m_246336_(joined != null && joined.size() == 1 && joined.get(0).hours().windows().size() == 2,
                "the windows joined into one rule");
        helper.m_246336_(AccessChecks.evaluate(player, joined, AccessGrant.Kind.WARP, WARP).ok(),
                "and it passes in either window");
        helper.m_177412_();
    }

    /** A portal entry to a closed warp sends nobody through. */
    @GameTest(m_177046_ = "empty")
    public static void a_portal_entry_to_a_closed_warp_is_shut(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.newPlayer(helper);
        TeleportData data = TeleportData.get(helper.m_177100_().m_7654_());
        Position at = new Position(TeleportConfig.serverName(), "minecraft:overworld", 0, 80, 0, 0, 0);

        try {
            // The rule goes onto the warp in serialized form, so the portal check works from the
            // warp's stored rules rather than from an in-memory list.
            data.setWarp(new Warp(WARP, at, 0, false, "", false,
                    AccessRule.serializeList(List.of(AccessRule.of("TIME", window(10, 30), 0, false)))));
            Component closed = Portals.warpClosedForTest(player,
                    com.tortavik.bsp_teleport.portal.PortalDestination.warp(WARP, false));
            // A non-null Component means the entry is shut, and its text must carry the zone id
            // just as the direct refusal does.
            helper.m_246336_(closed != null && closed.getString().contains(OpenHours.zone().getId()),
                    "the entry is shut with the opening line");

            // Open right now: the same check admits the player.
            data.setWarp(new Warp(WARP, at, 0, false, "", false,
                    AccessRule.serializeList(List.of(AccessRule.of("TIME", window(-2, 5), 0, false)))));
            helper.m_246336_(Portals.warpClosedForTest(player,
                            com.tortavik.bsp_teleport.portal.PortalDestination.warp(WARP, false)) == null,
                    "open now: the entry is usable");
        } finally {
            // The warp is removed whether or not a check above failed, so later runs do not find
            // it.
            data.deleteWarp(WARP);
        }
        helper.m_177412_();
    }
}
