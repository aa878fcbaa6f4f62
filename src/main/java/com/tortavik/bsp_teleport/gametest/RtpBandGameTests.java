/*
 * Checks that BandService.build lists random teleport per server. Two fake directory entries are
 * registered, one reporting /rtp on and one off. The band is then built twice, with this server's
 * RTP flag on and then off, and its rtpServers list is checked each time. The flag and the
 * directory entries are put back in the finally block.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.band.BandData;
import com.tortavik.bsp_teleport.band.BandService;
import com.tortavik.bsp_teleport.network.PlayerDirectory;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The BSP band lists random teleport only for servers that have
 * <code>/rtp</code> on.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class RtpBandGameTests {

    @GameTest(m_177046_ = "empty")
    public static void band_lists_random_teleport_only_where_it_is_on(GameTestHelper h) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        String here = TeleportConfig.serverName();
        // Remembers the current flag, reading true when it is unset, so the finally block can
        // restore it.
        boolean was = TeleportConfig.getOr(TeleportConfig.RTP_ENABLED, true);
        try {
            // The boolean is the /rtp state each fake server reports to the directory.
            PlayerDirectory.update("RtpOn-Test", List.of(), true);
            PlayerDirectory.update("RtpOff-Test", List.of(), false);

            TeleportConfig.RTP_ENABLED.set(true);
            BandData on = BandService.build(player);
            h.m_246336_(on.rtpServers().contains(here), "random here is offered while /rtp is on: "
                    + on.rtpServers());
            h.m_246336_(on.rtpServers().contains("RtpOn-Test"),
                    "a server with /rtp on is listed: " + on.rtpServers());
            h.m_277053_(on.rtpServers().contains("RtpOff-Test"),
                    "a server with /rtp off is not listed: " + on.rtpServers());

            // /rtp off HERE takes "Random teleport" out of this server's menu.
            TeleportConfig.RTP_ENABLED.set(false);
            // A fresh build is needed to see the flag now being off; the earlier band was built
            // while it was on.
            BandData off = BandService.build(player);
            h.m_277053_(off.rtpServers().contains(here),
                    "random here is gone while /rtp is off here: " + off.rtpServers());
            h.m_246336_(off.rtpServers().contains("RtpOn-Test"),
                    "other servers keep their own setting: " + off.rtpServers());
        } finally {
            // Restores the shared config and directory state even when a check fails, so later
            // tests see neither the flag change nor the fake servers.
            TeleportConfig.RTP_ENABLED.set(was);
            PlayerDirectory.markDown("RtpOn-Test");
            PlayerDirectory.markDown("RtpOff-Test");
        }
        h.m_177412_();
    }
}
