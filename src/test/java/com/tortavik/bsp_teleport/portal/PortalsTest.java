/*
 * Builds a portal of frame blocks around a core in the overworld and drives it in two ways:
 * through the packets its screen sends and through /bsptp portal commands. In both tests an admin
 * first sets a warp named market at 40.5, 64, 40.5 and points the portal at it. A second player
 * then walks into the opening. The first test checks the rename and the trip, and the second
 * checks closing and teleporting to the portal by name.
 */
package com.tortavik.bsp_teleport.portal;

import static com.tortavik.bsp_teleport.TestServer.send;
import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A portal built of frame blocks round a core, set up from its screen, and walked through. */
class PortalsTest {

    /** A frame 4 wide and 5 high in the plane z = 5, with its core at (10, 64, 5) in the bottom row: an opening 2 by 3. */
    private static BlockPos portal(ServerLevel level) {
        BlockPos core = new BlockPos(10, 64, 5);
        level.m_7731_(core, ModBlocks.PORTAL_CORE.get().m_49966_(), 3);
        // Only the border of the rectangle x 10..13, y 64..68 gets frame blocks, and the core's
        // spot is skipped. This leaves the opening at x 11..12, y 65..67.
        for (int x = 10; x <= 13; x++)
            for (int y = 64; y <= 68; y++)
                if ((x == 10 || x == 13 || y == 64 || y == 68) && !core.equals(new BlockPos(x, y, 5)))
                    level.m_7731_(new BlockPos(x, y, 5), ModBlocks.PORTAL_FRAME.get().m_49966_(), 3);
        return core;
    }

    @Test
    void an_admin_sets_a_portal_up_from_its_screen_and_a_player_who_walks_in_goes_to_its_warp(@TempDir Path world)
            throws Exception {
        try (TestServer s = new TestServer(world, "")) {
            ServerPlayer admin = s.join("oda"), player = s.join("pim");
            s.op(admin);
            walk(admin, 40.5, 64, 40.5);
            s.run(admin, "/setwarp market");
            ServerLevel level = s.server.m_129783_();
            BlockPos core = portal(level);
            s.tick(2);

            BlockHitResult hit = new BlockHitResult(Vec3.m_82539_(core), Direction.NORTH, core, false);
            walk(admin, 11.5, 64, 8.5);
            // Using the core as the opped admin must send the admin the portal screen packet
            // checked next.
            level.m_8055_(core).use(level, admin, InteractionHand.MAIN_HAND, hit);
            assertTrue(s.seen(admin).stream().anyMatch(BandPackets.Portal.class::isInstance), s.seen(admin).toString());
            send(admin, new BandPackets.PortalDo(core, PortalScreenAction.NAME, "Harbour"));
            // pim is not opped, so this rename to Nope must have no effect; the name check below
            // still expects Harbour.
            send(player, new BandPackets.PortalDo(core, PortalScreenAction.NAME, "Nope"));
            send(admin, new BandPackets.PortalDo(core, PortalScreenAction.DEST_ADD, "WARP;market"));
            send(admin, new BandPackets.PortalDo(core, PortalScreenAction.OPEN_NOW, ""));
            s.tick(40);
            // Harbour shows that the admin's NAME action was applied and pim's later one was not.
            assertEquals("Harbour", ((PortalCoreBlockEntity) level.m_7702_(core)).name());

            // 11.5, 65, 5.5 lies inside the opening, in the frame's plane z = 5.
            walk(player, 11.5, 65, 5.5);
            s.tick(2);
            // 40.5 is the x where the admin stood when setting market, so matching it means the
            // player was carried to the warp.
            assertEquals(40.5, player.m_20185_(), s.said(player));
        }
    }

    @Test
    void by_its_name_an_admin_closes_a_portal_which_then_takes_nobody_and_goes_to_it(@TempDir Path world)
            throws Exception {
        try (TestServer s = new TestServer(world, "")) {
            ServerPlayer admin = s.join("ray"), player = s.join("sol");
            s.op(admin);
            walk(admin, 40.5, 64, 40.5);
            s.run(admin, "/setwarp market");
            portal(s.server.m_129783_());
            // The next three commands name no portal, so they depend on the admin's place and view
            // relative to the core.
            walk(admin, 10.5, 63, 2.5); // looking south at the core
            s.run(admin, "/bsptp portal name Gate");
            s.run(admin, "/bsptp portal dest warp market");
            s.run(admin, "/bsptp portal open");
            s.tick(40);
            // From here on the portal is reached by the name Gate given above.
            s.run(admin, "/bsptp portal Gate close");
            s.tick(40);
            walk(player, 11.5, 65, 5.5);
            s.tick(2);
            // With the portal closed, the player stays at the x it walked to.
            assertEquals(11.5, player.m_20185_(), "the doors are shut");
            // The admin moves far off, so ending within 4 blocks of 11.5, 64, 5.5 beside the core
            // can only come from the tp command.
            walk(admin, -20.5, 64, 0.5);
            s.run(admin, "/bsptp portal Gate tp");
            assertTrue(admin.m_20182_().m_82554_(new Vec3(11.5, 64, 5.5)) < 4, admin.m_20182_().toString());
        }
    }
}
