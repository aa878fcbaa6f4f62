package com.tortavik.bsp_teleport.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin commands, typed at the console and parsed by the server's dispatcher. */
class AccessCommandsTest {

    @Test
    void tokenAssignIsReachedUnderItsNumber(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world);
        Commands commands = new Commands();
        AdminCommands.onRegisterCommands(new RegisterCommandsEvent(commands.getDispatcher()));
        List<String> replies = new ArrayList<>();
        CommandSourceStack console = new CommandSourceStack(m -> replies.add(m.getString()), 4, server, null);

        assertEquals(1, commands.performPrefixedCommand(console, "/bsptp access token 3 warp spawn 48"), replies.toString());
        TokenAssignment token = AccessService.tokens(server).get(3);
        assertEquals(AccessGrant.Kind.WARP, token.kind());
        assertEquals("spawn", token.target());
        assertEquals(48, token.rentHours());
    }
}
