/*
 * Exercises the /bsptp access subcommands from a command source at permission level 4 whose
 * replies are collected as plain text. The first test registers AdminCommands on a new dispatcher
 * over a bare server and reads the stored token back through AccessService. The second uses a
 * running test server's own command set. It runs server, grant, main, revoke, servers and list in
 * that order, then checks the grants left for the player and every reply in sequence.
 */
package com.tortavik.bsp_teleport.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The access admin commands, typed at the console and parsed by the server's dispatcher. */
class AccessCommandsTest {

    @Test
    void tokenAssignIsReachedUnderItsNumber(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world);
        Commands commands = new Commands();
        AdminCommands.onRegisterCommands(new RegisterCommandsEvent(commands.getDispatcher()));
        List<String> replies = new ArrayList<>();
        // Level 4 passes any permission check, and each reply is kept as its string, so the
        // assertions compare plain text.
        CommandSourceStack console = new CommandSourceStack(m -> replies.add(m.getString()), 4, server, null);

        // A result of 1 is success; otherwise the collected replies appear in the failure message.
        // The words after the token number read as a warp named spawn with 48 rent hours.
        assertEquals(1, commands.performPrefixedCommand(console, "/bsptp access token 3 warp spawn 48"), replies.toString());
        TokenAssignment token = AccessService.tokens(server).get(3);
        assertEquals(AccessGrant.Kind.WARP, token.kind());
        assertEquals("spawn", token.target());
        assertEquals(48, token.rentHours());
    }

    @Test
    void grants_are_given_listed_and_revoked_and_servers_restricted_from_the_console(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[access]\nenabled = true\n")) {
            ServerPlayer sue = s.join("sue");
            List<String> replies = new ArrayList<>();
            CommandSourceStack console = new CommandSourceStack(m -> replies.add(m.getString()), 4, s.server, null);
            Commands commands = s.server.getCommands();
            // Arena is registered with a capital but granted and made main as arena, and the
            // replies keep Arena, so the server is found by name regardless of case.
            commands.performPrefixedCommand(console, "/bsptp access server Arena true");
            commands.performPrefixedCommand(console, "/bsptp access grant sue server arena rent 2");
            commands.performPrefixedCommand(console, "/bsptp access grant sue region spawn full");
            commands.performPrefixedCommand(console, "/bsptp access main sue arena");
            commands.performPrefixedCommand(console, "/bsptp access revoke sue region spawn");
            commands.performPrefixedCommand(console, "/bsptp access servers");
            commands.performPrefixedCommand(console, "/bsptp access list sue");

            List<AccessGrant> grants = AccessService.grantsOf(s.server, sue.m_20148_());
            // Only one grant is left: the region grant was revoked, and main turned the 2-hour
            // rent on Arena into the MAIN tier rather than adding a second grant.
            assertEquals(List.of("SERVER Arena MAIN"),
                    grants.stream().map(g -> g.kind() + " " + g.target() + " " + g.tier()).toList());
            // The region grant's reply names server-1:spawn, with this server's id, while the
            // revoke reply names only spawn.
            assertEquals(List.of("Arena now needs access.", "Access to Arena granted for 2h 0m.",
                    "Access to server-1:spawn granted (permanent).", "Access to Arena granted (main server).",
                    "Access to spawn removed.", "Servers that need access: Arena",
                    "Access of sue: server Arena (main server)"), replies);
        }
    }
}
