package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.teleport.PendingLandings;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class RaidLandingGameTests {
    /** A landing near a raid falls back to this server's own spot, or else to the world spawn. */
    @GameTest(m_177046_ = "empty")
    public static void a_landing_near_a_raid_goes_to_a_spot_on_this_server(GameTestHelper h) {
        String here = TeleportConfig.serverName();
        var worldSpawn = PendingLandings.worldSpawn(h.m_177100_().m_7654_());
        var own = new Position(here, "minecraft:overworld", -20.5, 71.0, 5.5, 0f, 0f);
        var elsewhere = new Position("BSP-Elsewhere", "minecraft:overworld", 0.5, 64.0, 0.5, 0f, 0f);

        // A spot on this server, clear of the raid, with the landing's
        // protection carried along.
        Destination d = PendingLandings.raidFallback(own, worldSpawn, p -> false, 3);
        // A spot may be marked cross-server only if it names this server.
        if (d.x() != -20.5 || d.z() != 5.5 || (d.crossServer() && !d.server().equalsIgnoreCase(here)) || d.protect() != 3) {
            h.m_177284_("this server's own spot, clear of the raid, with the landing's protection: " + d);
            return;
        }
        // A spot on another server is never used: the world spawn here instead.
        d = PendingLandings.raidFallback(elsewhere, worldSpawn, p -> false, 3);
        if (d.x() != worldSpawn.x() || d.z() != worldSpawn.z() || d.crossServer()) {
            h.m_177284_("a spawn on another server is never used: the world spawn here instead: " + d);
            return;
        }
        // No spawn spot at all: the world spawn.
        d = PendingLandings.raidFallback(null, worldSpawn, p -> false, -1);
        if (d.x() != worldSpawn.x() || d.z() != worldSpawn.z() || d.protect() != -1) {
            h.m_177284_("no spawn spot at all: the world spawn: " + d);
            return;
        }
        // This server's spot is inside the raid too: the world spawn.
        d = PendingLandings.raidFallback(own, worldSpawn, p -> p.x() == -20.5, 3);
        if (d.x() != worldSpawn.x() || d.z() != worldSpawn.z()) {
            h.m_177284_("this server's spot is inside the raid too: the world spawn: " + d);
            return;
        }
        h.m_177412_();
    }
}
