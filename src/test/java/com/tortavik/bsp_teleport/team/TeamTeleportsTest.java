package com.tortavik.bsp_teleport.team;

import static com.tortavik.bsp_teleport.TestServer.send;
import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.band.BandAction;
import com.tortavik.bsp_teleport.network.BandPackets;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A teammate on this server is reached after the warm-up, asked for from the band or through BSP-Core's teams. */
class TeamTeleportsTest {

    @Test
    void a_player_goes_to_a_teammate_but_not_to_a_stranger(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[teleport]\nwarmupSeconds = 1\ncooldownSeconds = 0\n")) {
            ServerPlayer ada = s.join("ada"), bo = s.join("bo"), cy = s.join("cy");
            BspTeams.join(s.server, "team_tt", null, ada.m_20148_(), "ada");
            BspTeams.join(s.server, "team_tt", null, bo.m_20148_(), "bo");
            walk(bo, 70.5, 64, 0.5);
            send(ada, new BandPackets.Action(BandAction.TEAM_GO, cy.m_20148_().toString()));
            assertTrue(BspTeams.requestTeleport(ada, bo.m_20148_(), false), "handled by the mod");
            s.tick(20);
            assertEquals(70.5, ada.m_20185_());
            assertTrue(s.said(ada).contains("That player is not in your team."), s.said(ada));
            assertTrue(s.said(bo).contains("ada is teleporting to you."), s.said(bo));
            BspTeams.leave(s.server, ada.m_20148_());
            BspTeams.leave(s.server, bo.m_20148_());
        }
    }
}
