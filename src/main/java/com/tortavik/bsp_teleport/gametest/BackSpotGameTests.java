/*
 * Game test for the back spot. It seeds a death position, makes a placement that must leave the
 * spot untouched, and then makes a teleport that must record where the placement left the player.
 * The order matters: the recorded spot of about 20.5, 20.5 exists only because the placement moved
 * the player there first.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.teleport.TeleportService;
import com.tortavik.bsp_teleport.teleport.Teleports;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A placement leaves the back spot as it was, while a teleport records where the player stood.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class BackSpotGameTests {

    private static final String EMPTY = "empty";

    @GameTest(m_177046_ = EMPTY)
    public static void a_server_placement_keeps_the_back_spot_and_a_teleport_records_it(GameTestHelper h) {
        final ServerPlayer player = TestPlayers.mockServerPlayer(h);
        final String world = h.m_177100_().m_46472_().m_135782_().toString();
        final Position death = new Position(TeleportConfig.serverName(), world, 1189, 78, -1474, 0, 0);
        // Seeds the player's back spot directly with the death position, so the placement has an
        // existing spot to keep.
        Teleports.restore(player.m_20148_(), 0L, death);

        // A placement keeps the death spot as the back spot.
        TeleportService.INSTANCE.place(player, new Destination("", world, 20.5, 90, 20.5, ""));
        final Position kept = Teleports.back(player);
        h.m_246336_(kept != null && kept.x() == 1189 && kept.z() == -1474,
                "a placement keeps the death spot: " + kept);

        // A teleport records where the player stood.
        TeleportService.INSTANCE.teleport(player, new Destination("", world, 40.5, 90, 40.5, ""));
        final Position recorded = Teleports.back(player);
        // Compared within one block rather than exactly, because the recorded spot is the player's
        // actual standing position after the placement.
        h.m_246336_(recorded != null && Math.abs(recorded.x() - 20.5) < 1 && Math.abs(recorded.z() - 20.5) < 1,
                "a teleport records where the player stood: " + recorded);
        h.m_177412_();
    }
}
