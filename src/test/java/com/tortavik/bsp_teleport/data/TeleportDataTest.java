/*
 * Saves a home and a warp through TeleportData on one server, stops that server, and reads both
 * back through a new server on the same world folder.
 */
package com.tortavik.bsp_teleport.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Homes and warps live in the overworld's saved data, so they must outlast a restart of the server. */
class TeleportDataTest {

    @Test
    void homesAndWarpsComeBackAfterARestart(@TempDir Path world) {
        UUID owner = UUID.randomUUID();
        Position base = new Position("server-1", "minecraft:overworld", 12.5, 70, -3.5, 90f, 10f);
        Warp market = new Warp("market", new Position("server-1", "minecraft:the_nether", -40.5, 90, 12.5, 0f, 0f),
                5, true, "minecraft:emerald", false, "No PvP", false);

        MinecraftServer server = new MinecraftServer(world);
        TeleportData.get(server).setHome(owner, "Base", base);
        TeleportData.get(server).setWarp(market);
        server.stopServer();

        // The new server shares only the folder with the first, so the home and warp can only come
        // from what was saved there.
        TeleportData read = TeleportData.get(new MinecraftServer(world));
        // The home was set as "Base" and is read as "base", so this also requires the lookup by
        // name to ignore case.
        assertEquals(base, read.home(owner, "base").position());
        assertEquals(List.of(market), List.copyOf(read.warps()));
    }
}
