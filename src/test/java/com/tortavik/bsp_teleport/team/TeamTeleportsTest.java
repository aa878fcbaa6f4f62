/*
 * Checks team and alliance teleports on one test server with a one-second warm-up and no cooldown,
 * running 20 ticks (one second at Minecraft's rate) for each warm-up. In the first test, a band
 * request to go to a non-teammate is refused, while a BSP-Core TeleportRequest event for a
 * teammate moves the player and tells the target. In the second test, an ally's accepted invite
 * moves the player, and ending the alliance during a later warm-up keeps the player in place. Both
 * tests take their players out of the teams at the end, the second in a finally block.
 */
package com.tortavik.bsp_teleport.team;

import static com.tortavik.bsp_teleport.TestServer.send;
import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.band.BandAction;
import com.tortavik.bsp_teleport.network.BandPackets;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A teammate or an ally on this server is reached after the warm-up, asked for from the band or by BSP-Core. */
class TeamTeleportsTest {

    @Test
    void a_player_goes_to_a_teammate_but_not_to_a_stranger(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[teleport]\nwarmupSeconds = 1\ncooldownSeconds = 0\n")) {
            ServerPlayer ada = s.join("ada"), bo = s.join("bo"), cy = s.join("cy");
            BspTeams.join(s.server, "team_tt", null, ada.m_20148_(), "ada");
            BspTeams.join(s.server, "team_tt", null, bo.m_20148_(), "bo");
            walk(bo, 70.5, 64, 0.5);
            // cy shares no team with ada, so this band request fails with the "not in your team"
            // message checked below.
            send(ada, new BandPackets.Action(BandAction.TEAM_GO, cy.m_20148_().toString()));
            // The team id is looked up from ada's membership, so the event names the team she has
            // just joined and bo as the target.
            MinecraftForge.EVENT_BUS.post(new TeamEvent.TeleportRequest(s.server,
                    BspTeams.teamOf(s.server, ada.m_20148_()).orElseThrow().id(), ada, bo.m_20148_()));
            s.tick(20);
            // m_20185_ is compared with the first value bo was walked to, which shows that ada has
            // reached him.
            assertEquals(70.5, ada.m_20185_());
            assertTrue(s.said(ada).contains("That player is not in your team."), s.said(ada));
            assertTrue(s.said(bo).contains("ada is teleporting to you."), s.said(bo));
            BspTeams.leave(s.server, ada.m_20148_());
            BspTeams.leave(s.server, bo.m_20148_());
        }
    }

    @Test
    void an_ally_who_accepts_the_invite_is_joined_after_the_warmup_unless_the_alliance_ends_meanwhile(
            @TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[teleport]\nwarmupSeconds = 1\ncooldownSeconds = 0\n")) {
            ServerPlayer dee = s.join("dee"), eve = s.join("eve");
            BspTeams.join(s.server, "team_ta", null, dee.m_20148_(), "dee");
            BspTeams.join(s.server, "team_tb", null, eve.m_20148_(), "eve");
            BspTeams.ally(s.server, "team_ta", "pact_t");
            BspTeams.ally(s.server, "team_tb", "pact_t");
            walk(eve, -33.5, 64, 0.5);
            try {
                send(dee, new BandPackets.Action(BandAction.ALLY_ASK, eve.m_20148_().toString()));
                s.run(eve, "/tpaccept");
                s.tick(20);
                assertEquals(-33.5, dee.m_20185_());
                walk(dee, 0.5, 64, 0.5);
                send(dee, new BandPackets.Action(BandAction.ALLY_ASK, eve.m_20148_().toString()));
                s.run(eve, "/tpaccept");
                // The alliance ends after eve accepts but before the 20 ticks of warm-up have run
                // out.
                BspTeams.leaveAlliance(s.server, "team_tb");
                s.tick(20);
                assertEquals(0.5, dee.m_20185_(), "the alliance ended during the warm-up");
            } finally {
                BspTeams.leave(s.server, dee.m_20148_());
                BspTeams.leave(s.server, eve.m_20148_());
            }
        }
    }
}
