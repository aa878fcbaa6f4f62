/*
 * Game tests that pin down where a player lands by driving the running server's shared
 * TeleportData and reading what NetworkSpawn.localSpot and TeleportActions.spawnPosition answer.
 * Each test records the spawn and warp it touches, rewrites them step by step inside try, and puts
 * them back in finally, so the saved data is left as found even when a check stops early. Each
 * check returns at the first unmet expectation, so the steps after it do not run.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.teleport.NetworkSpawn;
import com.tortavik.bsp_teleport.teleport.TeleportActions;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The network spawn: one spot, kept by a warp. */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class NetworkSpawnGameTests {

    @GameTest(m_177046_ = "empty")
    public static void the_servers_own_spawn_comes_first_then_a_network_spawn_on_this_server(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        Position ownBefore = data.spawn();
        Warp warpBefore = data.warp(NetworkSpawn.warpName());
        // The network spawn counts as local only when its Position carries this server name, so
        // positions meant for this server are built with it.
        String here = TeleportConfig.serverName();

        Position network = new Position(here, "minecraft:overworld", 10.5, 64, 10.5, 0, 0);
        Position own = new Position(here, "minecraft:overworld", -20.5, 70, 5.5, 90, 0);
        try {
            // Both the server's own spawn and any existing network-spawn warp are cleared first,
            // so the first check starts with nothing to find.
            data.setSpawn(null);
            if (warpBefore != null) data.deleteWarp(warpBefore.name());

            // No spawn, no network spawn: there is nowhere to put the player.
            if (NetworkSpawn.localSpot(server) != null) {
                helper.m_177284_("no spawn and no network spawn: nothing to place a player at");
                return;
            }

            // A network spawn on this server is what a server with no spawn of its
            // own uses.
            data.setWarp(new Warp(NetworkSpawn.warpName(), network, 0, false));
            // With the own spawn cleared, localSpot is expected to return exactly the warp's
            // position.
            if (!network.equals(NetworkSpawn.localSpot(server))) {
                helper.m_177284_("a network spawn on this server is used when the server has none of its own");
                return;
            }

            // The server's own spawn, set by /setspawn, comes first.
            data.setSpawn(own);
            // With both present, the own spawn must win over the warp that is still stored.
            if (!own.equals(NetworkSpawn.localSpot(server))) {
                helper.m_177284_("the server's own /setspawn point comes first");
                return;
            }
            // Cleared again so the next check sees only the warp.
            data.setSpawn(null);

            // A network spawn kept on another server is never used here.
            data.setWarp(new Warp(NetworkSpawn.warpName(),
                    new Position("BSP-Elsewhere", "minecraft:overworld", 0, 64, 0, 0, 0), 0, false));
            // The warp still exists under the same name, but its position names another server, so
            // localSpot must return nothing.
            if (NetworkSpawn.localSpot(server) != null) {
                helper.m_177284_("a network spawn on another server is never used for a first visit or a respawn");
                return;
            }
            helper.m_177412_();
        } finally {
            // Restoring happens in this order: the warp is deleted unconditionally to drop
            // whatever the test wrote, and then the earlier one, if any, is written back.
            data.setSpawn(ownBefore);
            data.deleteWarp(NetworkSpawn.warpName());
            if (warpBefore != null) data.setWarp(warpBefore);
        }
    }

    @GameTest(m_177046_ = "empty")
    public static void spawn_goes_to_the_network_spawn_before_the_servers_own(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        // The config value is not held in TeleportData, so it is saved separately here and put
        // back in finally.
        String globalBefore = TeleportConfig.GLOBAL_SPAWN_WARP.get();
        Position ownBefore = data.spawn();
        Warp warpBefore = data.warp("spawn");
        Position own = new Position(TeleportConfig.serverName(), "minecraft:overworld", -20.5, 70, 5.5, 90, 0);
        // This position is deliberately on another server; unlike localSpot, /spawn is expected to
        // follow the warp there.
        Position network = new Position("BSP-Elsewhere", "minecraft:overworld", 0.5, 64, 0.5, 0, 0);
        try {
            // An empty globalWarp and no warp "spawn": the server's own spawn is used.
            TeleportConfig.GLOBAL_SPAWN_WARP.set("");
            data.setSpawn(own);
            data.deleteWarp("spawn");
            // With globalWarp empty and no warp named spawn, spawnPosition is expected to fall
            // back to this server's own point.
            if (!own.equals(TeleportActions.spawnPosition(server))) {
                helper.m_177284_("with no network spawn, /spawn uses this server's own point");
                return;
            }

            // An empty globalWarp falls back to the warp "spawn", on another
            // server too.
            data.setWarp(new Warp("spawn", network, 0, false));
            // The own spawn is still set here, so this also checks that the warp named spawn wins
            // over it.
            if (!network.equals(TeleportActions.spawnPosition(server))) {
                helper.m_177284_("an empty globalWarp still sends /spawn to the warp 'spawn', on another server too");
                return;
            }
            helper.m_177412_();
        } finally {
            TeleportConfig.GLOBAL_SPAWN_WARP.set(globalBefore);
            data.setSpawn(ownBefore);
            data.deleteWarp("spawn");
            if (warpBefore != null) data.setWarp(warpBefore);
        }
    }
}
