/*
 * Checks that both a first join and a respawn end at the spawn an operator set with /setspawn, not
 * at the world spawn.
 */
package com.tortavik.bsp_teleport.teleport;

import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_teleport.TestServer;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where this server puts players who arrive for the first time and players who respawn: its own spawn. */
class NetworkSpawnTest {

    @Test
    void a_first_visit_and_a_respawn_at_the_world_spawn_end_at_the_servers_own_spawn(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "")) {
            ServerPlayer admin = s.join("yara");
            s.op(admin);
            walk(admin, 30.5, 70, 30.5);
            s.run(admin, "/setspawn");
            ServerPlayer newcomer = s.join("zeke");
            // The newcomer is placed once settled, so 60 ticks run before the check.
            s.tick(60);
            assertEquals(30.5, newcomer.m_20185_(), "placed once settled");

            walk(newcomer, -50.5, 64, 8.5);
            newcomer.hurt(newcomer.m_269291_().m_269264_(), 100);
            ServerPlayer back = s.server.m_6846_().respawn(newcomer, false);
            // Right after the respawn the player is still at the world spawn; the move to 30.5
            // happens on the next tick.
            assertEquals(0.5, back.m_20185_(), "at the world spawn first");
            s.tick(1);
            assertEquals(30.5, back.m_20185_());
        }
    }
}
