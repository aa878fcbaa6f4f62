/*
 * Runs server-2 and then server-1 in turn against one fresh MariaDB database, the way a proxy
 * would move a player between them. server-2 saves zoe's home; server-1 reads that home from the
 * shared database and sends her off with a Connect server-2 message; a restarted server-2 then
 * places her at the home when she joins.
 */
package com.tortavik.bsp_teleport.teleport;

import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.storage.Storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two servers on the MariaDB of this machine, one after the other, as the proxy moves a player between them. */
class CrossServerHomeTest {

    @Test
    void a_home_on_another_server_asks_the_proxy_to_move_the_player_who_lands_there_on_login(@TempDir Path dir)
            throws Exception {
        // A random name keeps separate runs from sharing a database, and the dashes are removed
        // because MariaDB does not allow them in an unquoted identifier such as the one given to
        // CREATE DATABASE.
        String db = "bsptp_test_" + UUID.randomUUID().toString().replace("-", "");
        // Each server appends its own quoted name after serverName.
        String config = "[storage]\nmode = \"mysql\"\n[teleport]\nwarmupSeconds = 1\ncooldownSeconds = 0\n"
                + "[network]\nswitchGapSeconds = 0\nserverName = ";
        try (Connection root = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "")) {
            root.createStatement().executeUpdate("CREATE DATABASE " + db);
            TestServer.network("[database]\nuser = \"root\"\ndatabase = \"" + db + "\"\n");
            try {
                try (TestServer two = new TestServer(dir.resolve("two"), config + "\"server-2\"\n")) {
                    assertTrue(two.tickUntil(() -> Storage.status().startsWith("mysql: connected")), Storage.status());
                    ServerPlayer zoe = two.join("zoe");
                    walk(zoe, 300.5, 70, -120.5);
                    two.run(zoe, "/sethome far");
                }
                try (TestServer one = new TestServer(dir.resolve("one"), config + "\"server-1\"\n")) {
                    ServerPlayer zoe = one.join("zoe");
                    // The home saved on server-2 may not be loaded yet when zoe joins, so the test
                    // ticks until it appears.
                    assertTrue(one.tickUntil(() -> TeleportData.get(one.server).home(zoe.m_20148_(), "far") != null));
                    one.run(zoe, "/home far");
                    assertTrue(one.tickUntil(() -> one.seen(zoe).contains("Connect server-2")), one.said(zoe));
                }
                try (TestServer two = new TestServer(dir.resolve("two"), config + "\"server-2\"\n")) {
                    ServerPlayer zoe = two.join("zoe");
                    assertTrue(two.tickUntil(() -> zoe.m_20185_() == 300.5 && zoe.m_20189_() == -120.5),
                            zoe.m_20182_().toString());
                }
            } finally {
                TestServer.network(null);
                // Because this runs in finally, the database is dropped and the network setting
                // cleared even when an assertion fails.
                root.createStatement().executeUpdate("DROP DATABASE " + db);
            }
        }
    }
}
