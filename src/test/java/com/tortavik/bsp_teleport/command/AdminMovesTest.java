/*
 * Checks that an admin's move commands skip the 5-second warm-up set in the config: each position
 * is asserted right after its command, with no ticks run. yusuf walks and then leaves first, so
 * /tpoffline has only a stored spot to go to. Each of the admin's moves starts from wherever the
 * last one left them.
 */
package com.tortavik.bsp_teleport.command;

import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_teleport.TestServer;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An admin's moves by command, at once and with no warm-up: players to the admin, the admin to players and spots. */
class AdminMovesTest {

    @Test
    void tphere_tpall_tpto_tppos_and_tpoffline_move_at_once(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[teleport]\nwarmupSeconds = 5\n")) {
            ServerPlayer admin = s.join("vera"), one = s.join("wim"), two = s.join("xia"), gone = s.join("yusuf");
            s.op(admin);
            walk(gone, -7.5, 90, 3.5);
            TestServer.leave(gone);
            walk(admin, 100.5, 64, 0.5);
            s.run(admin, "/tphere wim");
            assertEquals(100.5, one.m_20185_());
            walk(admin, 200.5, 64, 0.5);
            s.run(admin, "/tpall");
            assertEquals(200.5, one.m_20185_());
            assertEquals(200.5, two.m_20185_());
            walk(two, 300.5, 64, 0.5);
            s.run(admin, "/tpto xia");
            assertEquals(300.5, admin.m_20185_());
            s.run(admin, "/tpoffline yusuf");
            // Height 90 is where yusuf stood before leaving, and the admin is taken there.
            assertEquals(90, admin.m_20186_());
            // The last word names the target world, and both the admin's world and height are
            // checked afterwards.
            s.run(admin, "/tppos 1 100 2 nether");
            assertEquals(Level.f_46429_, admin.m_9236_().m_46472_());
            assertEquals(100, admin.m_20186_());
        }
    }
}
