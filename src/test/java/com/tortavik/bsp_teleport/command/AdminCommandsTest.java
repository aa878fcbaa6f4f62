/*
 * Runs one admin through /bsptp setnetworkspawn, status, send and reload on a test server whose
 * network switch gap and departure hold are zero. Each step is checked by its effect: the stored
 * spawn warp, the connect message the sent player receives, and the warm-up value read after the
 * config file is rewritten. The status output is checked last, against the admin's whole chat
 * text.
 */
package com.tortavik.bsp_teleport.command;

import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.data.TeleportData;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /bsptp commands of the server's staff, typed by an admin. */
class AdminCommandsTest {

    @Test
    void status_network_spawn_send_and_reload(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[network]\nswitchGapSeconds = 0\ndepartureHoldTicks = 0\n")) {
            ServerPlayer admin = s.join("uma"), player = s.join("vic");
            s.op(admin);
            walk(admin, 7.5, 70, 7.5);
            s.run(admin, "/bsptp setnetworkspawn");
            assertEquals(7.5, TeleportData.get(s.server).warp("spawn").position().x());
            s.run(admin, "/bsptp status");
            s.run(admin, "/bsptp send vic lobby");
            assertTrue(s.seen(player).contains("Connect lobby"), s.seen(player).toString());

            Files.createDirectories(world.resolve("serverconfig"));
            // The file is written only after the server has started, so a warm-up of 7 can only
            // come from the reload.
            Files.writeString(world.resolve("serverconfig/bsp_teleport-server.toml"), "[teleport]\nwarmupSeconds = 7\n");
            s.run(admin, "/bsptp reload");
            assertEquals(7, TeleportConfig.WARMUP_SECONDS.get());
            // The status reply names this server's id, local world-save storage, and redis
            // messaging switched off in this setup.
            assertTrue(s.said(admin).contains("""
                    This server: server-1
                    Storage: local (world save)
                    Messaging: redis: off"""), s.said(admin));
        }
    }
}
