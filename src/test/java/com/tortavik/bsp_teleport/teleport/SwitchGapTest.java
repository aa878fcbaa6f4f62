/*
 * Checks that a sendToServer call made right after login is accepted but held back for the
 * one-second switch gap before the Connect lobby message goes out, and that the player is told of
 * the countdown. departureHoldTicks is set to 0.
 */
package com.tortavik.bsp_teleport.teleport;

import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.api.BspTeleportApi;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player sent to another server just after logging in is held back until the switch gap has passed. */
class SwitchGapTest {

    @Test
    void a_move_to_another_server_right_after_login_waits_out_the_gap(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[network]\nswitchGapSeconds = 1\ndepartureHoldTicks = 0\n")) {
            ServerPlayer cal = s.join("cal");
            walk(cal, 0.5, 64, 0.5); // its client is ready
            s.tick(1);
            long sent = System.currentTimeMillis();
            assertTrue(BspTeleportApi.get().sendToServer(cal, "lobby"));
            // The call returned true, yet nothing has been sent at once.
            assertFalse(s.seen(cal).contains("Connect lobby"));
            assertTrue(s.tickUntil(() -> s.seen(cal).contains("Connect lobby")));
            // At least 800 ms must have passed since the call, which the one-second gap exceeds.
            assertTrue(System.currentTimeMillis() - sent >= 800, "left too soon");
            assertTrue(s.said(cal).contains("Leaving for lobby in 1"), s.said(cal));
        }
    }
}
