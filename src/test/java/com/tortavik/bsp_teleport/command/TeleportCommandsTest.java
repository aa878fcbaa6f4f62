package com.tortavik.bsp_teleport.command;

import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.TeleportData;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The players' commands, typed by players on a stand-in server and parsed by its dispatcher. */
class TeleportCommandsTest {
    private static final String ONE_SECOND = "[teleport]\nwarmupSeconds = 1\ncooldownSeconds = 0\n";

    @Test
    void a_home_is_set_listed_edited_gone_to_after_the_warmup_and_deleted(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, ONE_SECOND)) {
            ServerPlayer hana = s.join("hana");
            walk(hana, 40.5, 64, 40.5);
            s.run(hana, "/sethome Base");
            s.run(hana, "/edithome base rename camp");
            s.run(hana, "/edithome camp description by the lake");
            s.run(hana, "/homes");
            walk(hana, -100, 64, 7);
            s.run(hana, "/home camp");
            s.tick(19);
            assertEquals(-100, hana.m_20185_(), "still warming up");
            s.tick(1);
            assertEquals(40.5, hana.m_20185_());
            Home camp = TeleportData.get(s.server).home(hana.m_20148_(), "camp");
            assertEquals("by the lake", camp.description());
            assertTrue(s.said(hana).contains("Homes (1 of 3 slots): camp"), s.said(hana));

            s.run(hana, "/delhome camp");
            assertEquals(0, TeleportData.get(s.server).homesOf(hana.m_20148_()).size());
            assertEquals(0, s.run(hana, "/home"), "no home left");
        }
    }
}
