/*
 * Checks that an access board, placed in a test server's world, opens its screen only for an
 * operator and applies a BoardConfig packet only when an operator sends it. Both players use the
 * board's block state with the same hit result. The packets each player has been sent are then
 * filtered down to BoardOpen. The non-admin's config is sent first, so a title still at its
 * default shows it was ignored before the admin's values land.
 */
package com.tortavik.bsp_teleport.block;

import static com.tortavik.bsp_teleport.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.registry.ModBlocks;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An access board opens its screen for an admin only, and takes the screen's settings, kept in range, from an admin only. */
class AccessBoardTest {

    @Test
    void only_an_admin_opens_and_sets_up_a_board(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "")) {
            ServerPlayer admin = s.join("kim"), player = s.join("lou");
            s.op(admin);
            ServerLevel level = s.server.m_129783_();
            BlockPos at = new BlockPos(2, 65, 2);
            level.m_7731_(at, ModBlocks.ACCESS_BOARD.get().m_49966_(), 3);
            BlockHitResult hit = new BlockHitResult(Vec3.m_82539_(at), Direction.NORTH, at, false);
            level.m_8055_(at).use(level, player, InteractionHand.MAIN_HAND, hit);
            level.m_8055_(at).use(level, admin, InteractionHand.MAIN_HAND, hit);
            assertEquals(List.of(), s.seen(player).stream().filter(BandPackets.BoardOpen.class::isInstance).toList());
            assertEquals(List.of(new BandPackets.BoardOpen(at)),
                    s.seen(admin).stream().filter(BandPackets.BoardOpen.class::isInstance).toList());

            send(player, new BandPackets.BoardConfig(at, 1, 100, "Mine"));
            AccessBoardBlockEntity board = (AccessBoardBlockEntity) level.m_7702_(at);
            assertEquals("HOME SERVERS", board.title(), "the default");
            send(admin, new BandPackets.BoardConfig(at, 7, 300, "Home servers of the whole network"));
            // The admin asked for style 7, size 300 and a 33-character title. The board kept style
            // 2, size 160 and only the first 28 characters, so the values are brought into range
            // rather than refused.
            assertEquals(List.of(2, 160, "Home servers of the whole ne"), List.of(board.style(), board.size(), board.title()));
        }
    }
}
