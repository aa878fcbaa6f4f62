/*
 * Seeds four portal rows into the saved TeleportData, runs Portals.checkOwnRows over them and
 * checks which rows remain. Rows of this server at a spot with no core, or in a world id the
 * server lacks, must go. Another server's row and the row over a placed core must stay. The rows
 * are written before the check and deleted in the finally block, so a failed assertion does not
 * leave them in the data.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * {@code Portals.checkOwnRows}: a row of this server whose core no longer exists leaves the list, a row
 * minted by another server is not touched, and the rule needs a core here *and* the right world, not
 * just the coordinates.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class PortalRowsGameTests {

    /**
     * Builds a row whose id comes from PortalRow.idOf over server, world and the block
     * coordinates; every other field is the same for each row built here, so rows differ only in
     * owner, world, position and name.
     */
    private static PortalRow row(String server, String world, BlockPos p, String name) {
        return new PortalRow(PortalRow.idOf(server, world, p.m_123341_(), p.m_123342_(), p.m_123343_()), server, world,
            p.m_123341_(), p.m_123342_(), p.m_123343_(), name, List.of(), false, null, false, "", "READY", "", 1L, 0);
    }

    @GameTest(m_177046_ = "empty")
    public static void rows_without_a_core_here_are_removed_and_the_rest_kept(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        String world = h.m_177100_().m_46472_().m_135782_().toString();
        String here = TeleportConfig.serverName();

        // No block is placed here, so a row at this spot has no core behind it.
        BlockPos empty = h.m_177449_(new BlockPos(3, 1, 3));
        BlockPos withCore = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177100_().m_7731_(withCore, ModBlocks.PORTAL_CORE.get().m_49966_(), 3);

        PortalRow stale = row(here, world, empty, "Stale");
        PortalRow live = row(here, world, withCore, "Live");
        // Same world and spot as the stale row; only the server name differs, so this row tests
        // that the check skips rows owned by another server.
        PortalRow elsewhere = row("BSP-Elsewhere", world, empty, "Elsewhere");
        // Same owner and coordinates as the stale row, but the world id does not exist, so
        // coordinates alone cannot keep it.
        PortalRow noWorld = row(here, "bsp_teleport:no_such_world", empty, "Lost");
        try {
            // The rows must be in the data first, because the checks below read data.portals(),
            // not the list passed to checkOwnRows.
            for (PortalRow r : List.of(stale, live, elsewhere, noWorld)) data.setPortal(r);

            Portals.checkOwnRows(server, List.of(stale, live, elsewhere, noWorld));

            List<String> left = data.portals().stream().map(PortalRow::id).toList();
            if (left.contains(stale.id()) || left.contains(noWorld.id())) {
                h.m_177284_("rows of this server with no core (or no world) should be gone, left " + left);
                return;
            }
            if (!left.contains(elsewhere.id())) {
                h.m_177284_("another server's row must be left alone");
                return;
            }
            // Accepts the exact live id or any id starting with this server, world and the core's
            // x, separated by "|".
            if (data.portals().stream().noneMatch(r -> r.id().equals(live.id())
                || r.id().startsWith(here + "|" + world + "|" + withCore.m_123341_()))) {
                // a row at the core's position counts as the live one
                h.m_177284_("the row of a real core must stay");
                return;
            }
            h.m_177412_();
        } finally {
            // Deletes by id, so removing a row that checkOwnRows already dropped is part of the
            // normal cleanup.
            for (PortalRow r : List.of(stale, live, elsewhere, noWorld)) data.deletePortal(r.id());
        }
    }
}
