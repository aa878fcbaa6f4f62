/*
 * Covers portal edits by command. The first test builds a bare server, places a portal core,
 * stands an op player near it and runs the realclock mode through a fresh dispatcher. The second,
 * on a test server, shows that portal warps are set, listed and deleted only under /bsptp
 * portalwarp, and that a player cannot reach them with /warp.
 */
package com.tortavik.bsp_teleport.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.registry.ModBlocks;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Portal edits typed by an admin, parsed by the server's dispatcher. */
class PortalCommandsTest {

    @Test
    void realClockTakesItsHoursAsTyped(@TempDir Path world) {
        EventBus bus = new EventBus();
        ModBlocks.BLOCKS.register(bus);
        ModBlocks.BLOCK_ENTITIES.register(bus);
        MinecraftServer server = new MinecraftServer(world);
        BlockPos at = new BlockPos(0, 64, 3);
        server.m_129783_().m_7731_(at, ModBlocks.PORTAL_CORE.get().m_49966_(), 3);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), "Admin"));
        // The command names no core, so the player's spot near the core at 0 64 3 is all that ties
        // the edit to it.
        player.moveTo(0.5, 63, 0.5, 0, 0);
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(player.m_36316_(), 4, false));
        Commands commands = new Commands();
        AdminCommands.onRegisterCommands(new RegisterCommandsEvent(commands.getDispatcher()));

        // Each time is quoted so it passes as one string argument. The range runs from 22:00 to
        // 06:00 across midnight.
        commands.performPrefixedCommand(new CommandSourceStack(m -> { }, 4, server, player),
                "/bsptp portal mode realclock \"22:00\" \"06:00\"");
        PortalCoreBlockEntity core = (PortalCoreBlockEntity) server.m_129783_().m_7702_(at);
        assertEquals(PortalCoreBlockEntity.Mode.REAL_CLOCK, core.mode());
        // encode gives the two times back in the order typed, joined by a hyphen, with no
        // reordering.
        assertEquals("22:00-06:00", core.hours().encode());
    }

    @Test
    void portal_warps_are_set_listed_and_deleted_by_an_admin_and_hidden_from_players(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "")) {
            ServerPlayer admin = s.join("quy"), player = s.join("rae");
            s.op(admin);
            s.run(admin, "/setwarp market");
            // Dock is typed with a capital but is listed, found and deleted as dock.
            s.run(admin, "/bsptp portalwarp set Dock");
            s.run(admin, "/bsptp portalwarp list");
            // A player's /warp dock returns 0: the portal warp exists but is hidden from players.
            assertEquals(0, s.run(player, "/warp dock"));
            // market is a plain warp, so portalwarp del refuses it with the no-warp message and
            // returns 0.
            assertEquals(0, s.run(admin, "/bsptp portalwarp del market"), "not a portal warp");
            s.run(admin, "/bsptp portalwarp del dock");
            assertEquals(null, TeleportData.get(s.server).warp("dock"));
            assertTrue(s.said(admin).contains("Warps: dock\nThere is no warp named market.\nWarp dock deleted."), s.said(admin));
            // The player gets the same reply as for a warp that does not exist, so the portal warp
            // is not revealed.
            assertTrue(s.said(player).endsWith("There is no warp named dock."), s.said(player));
        }
    }
}
