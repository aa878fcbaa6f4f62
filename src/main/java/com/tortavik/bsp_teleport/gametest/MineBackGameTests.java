package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.teleport.TeleportService;
import com.tortavik.bsp_teleport.teleport.Teleports;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)

@GameTestHolder("bsp_teleport")

public class MineBackGameTests {

    /**
     * The stored spelling. The mine names the warp with other capitals, and the finally block
     * deletes it by this name.
     */
    private static final String WARP = "apitest_minewarp";

    /** A mock player moved to the centre of a block inside the test structure.
     * Mine membership is supplied through {@code mineLookupForTest}. */
    private static ServerPlayer playerAt(GameTestHelper h) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        BlockPos at = h.m_177449_(new BlockPos(1, 2, 1));
        // Half a block is added on x and z to reach the block centre, for example 10 becomes 10.5;
        // y stays at the block's floor.
        player.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return player;
    }

    private static Position spawn() {
        // Built anew on each call, so the checks rely on Position equality, not identity.
        return new Position(TeleportConfig.serverName(), "minecraft:overworld", 40.5, 90.0, -12.5, 0f, 0f);
    }

    /**
     * Inside a mine the back spot is the mine's back warp, looked up ignoring
     * case, even priced, restricted and on another server; failing that, the
     * mine's reset spawn. Outside a mine it is where the player stands.
     */
    @GameTest(m_177046_ = "empty")
    public static void a_back_spot_in_a_mine_goes_to_its_back_warp_or_its_spawn(GameTestHelper h) {
        TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
        ServerPlayer player = playerAt(h);
        Position warpAt = new Position("BSP-Elsewhere", "minecraft:overworld", 7.5, 65, 7.5, 90f, 0f);
        // A one-element array, so the lambda, which can only capture final locals, sees each
        // back-warp name set below.
        final String[] warp = {"APITest_MineWarp"};

        try {
            // Priced, restricted and on another server: none of it matters, the
            // mine's warp is followed. The mine names it with other capitals
            // than the stored warp.
            data.setWarp(new Warp(WARP, warpAt, 25, true));
            // Only this player is in a mine; any other player gets null.
            RegionGuard.mineLookupForTest(p -> p == player
                    ? new RegionGuard.MineHold("mine_a", warp[0], spawn()) : null);
            // back is read straight after each record, so each step checks only its own recording.
            Teleports.recordBack(player);
            if (!warpAt.equals(Teleports.back(player))) {
                h.m_177284_("the mine's back warp, matched ignoring capitals, even priced, restricted and on another server: " + Teleports.back(player));
                return;
            }

            // No back warp set: the mine's spawn is where the back goes.
            warp[0] = "";
            Teleports.recordBack(player);
            if (!spawn().equals(Teleports.back(player))) {
                h.m_177284_("no back warp set: the mine's reset spawn: " + Teleports.back(player));
                return;
            }

            // A back warp that no longer exists falls back to the mine's spawn.
            warp[0] = "gone_warp";
            Teleports.recordBack(player);
            if (!spawn().equals(Teleports.back(player))) {
                h.m_177284_("a back warp that no longer exists: the mine's reset spawn: " + Teleports.back(player));
                return;
            }

            // Outside a mine the spot is where the player stands.
            RegionGuard.mineLookupForTest(p -> null);
            Teleports.recordBack(player);
            Position back = Teleports.back(player);
            // Exact comparison: the spot must be the player's own coordinates, unchanged.
            if (back == null || back.x() != player.m_20185_() || back.z() != player.m_20189_()) {
                h.m_177284_("outside a mine the spot is where the player stands: " + back);
                return;
            }
            h.m_177412_();
        } finally {
            // The lookup is cleared and the warp deleted even when a check fails, so later tests
            // start without either.
            RegionGuard.mineLookupForTest(null);
            data.deleteWarp(WARP);
        }
    }

    /**
     * Leaving for another server from a mine, and dying there, both record the
     * mine's spot; a mine without a spot leaves the place of death.
     */
    @GameTest(m_177046_ = "empty")
    public static void leaving_for_another_server_or_dying_in_a_mine_records_the_mine_spot(GameTestHelper h) {
        ServerPlayer player = playerAt(h);
        try {
            RegionGuard.mineLookupForTest(p -> p == player
                    ? new RegionGuard.MineHold("mine_a", "", spawn()) : null);

            // A move to another server started from inside the mine.
            TeleportService.INSTANCE.teleport(player,
                    new Destination("BSP-Elsewhere", "minecraft:overworld", 0.5, 70, 0.5, ""));
            // Checked straight after the move starts, before any departure is finished.
            if (!spawn().equals(Teleports.back(player))) {
                h.m_177284_("a move to another server from a mine records the mine's spot: " + Teleports.back(player));
                return;
            }

            // A mine that gives no spot: the place of death is recorded.
            TeleportService.finishDepartures();
            RegionGuard.mineLookupForTest(p -> p == player
                    ? new RegionGuard.MineHold("mine_a", "", null) : null);
            Teleports.onDeath(new LivingDeathEvent(player, player.m_269291_().m_269264_()));
            Position back = Teleports.back(player);
            // The player never moves, so its current x is the place of death.
            if (back == null || back.x() != player.m_20185_()) {
                h.m_177284_("Region Guard gave no spot at all: the spot where the player died stays: " + back);
                return;
            }

            // A death in a mine with a spot records the mine's spot.
            RegionGuard.mineLookupForTest(p -> p == player
                    ? new RegionGuard.MineHold("mine_a", "", spawn()) : null);
            // The same player with a new lookup; this death must replace the place of death
            // recorded above.
            Teleports.onDeath(new LivingDeathEvent(player, player.m_269291_().m_269264_()));
            if (!spawn().equals(Teleports.back(player))) {
                h.m_177284_("a death in a mine records the mine's spot: " + Teleports.back(player));
                return;
            }
            h.m_177412_();
        } finally {
            RegionGuard.mineLookupForTest(null);
            TeleportService.finishDepartures();
        }
    }
}
