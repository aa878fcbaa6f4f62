package com.tortavik.bsp_teleport.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** This server on the Redis of this machine, with the test as "server-2" on the same channel. */
class MessengerTest {

    @Test
    void a_request_to_a_player_on_another_server_goes_over_redis_and_its_acceptance_sends_the_asker_there(
            @TempDir Path dir) throws Exception {
        String db = "bsptp_test_" + UUID.randomUUID().toString().replace("-", ""), cluster = "test" + db.substring(11, 19);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        try (Connection root = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "")) {
            root.createStatement().executeUpdate("CREATE DATABASE " + db);
            TestServer.network("[database]\nuser = \"root\"\ndatabase = \"" + db + "\"\n");
            try (RedisLink other = new RedisLink("localhost", 6379, "", false, 0, "bsp_teleport:" + cluster + ":v1", heard::add);
                 TestServer s = new TestServer(dir, "[storage]\nmode = \"mysql\"\n[redis]\nenabled = true\ncluster = \""
                         + cluster + "\"\n[teleport]\nwarmupSeconds = 0\n[network]\nswitchGapSeconds = 0\ndepartureHoldTicks = 0\n")) {
                other.start();
                String list = fromServer2(new Message(Message.Type.PLAYER_LIST, Message.To.ALL, "*").put("names", "xena"));
                assertTrue(s.tickUntil(() -> other.publish(list) && "server-2".equals(PlayerDirectory.serverOf("xena"))));

                ServerPlayer yan = s.join("yan");
                assertTrue(heard(heard, m -> m.type == Message.Type.PLAYER_LIST && m.get("names").equals("yan")));
                s.run(yan, "/tpa xena");
                assertTrue(heard(heard, m -> m.type == Message.Type.TP_REQUEST && m.target.equals("xena")
                        && m.get("fromName").equals("yan")));
                other.publish(fromServer2(new Message(Message.Type.TP_RESPONSE, Message.To.PLAYER, "yan")
                        .put("accepted", "true").put("recipientName", "xena")
                        .put("recipientPosition", "server-2;minecraft:overworld;5.5;70;5.5;0;0")));
                assertTrue(s.tickUntil(() -> s.seen(yan).contains("Connect server-2")), s.seen(yan).toString());
            } finally {
                TestServer.network(null);
                root.createStatement().executeUpdate("DROP DATABASE " + db);
            }
        }
    }

    private static String fromServer2(Message message) {
        message.source = "server-2";
        return message.toJson();
    }

    /** Whether a message that this server published, and that passes the check, arrived within 10 s. */
    private static boolean heard(BlockingQueue<String> heard, Predicate<Message> check) throws InterruptedException {
        for (String json; (json = heard.poll(10, TimeUnit.SECONDS)) != null; ) {
            Message m = Message.fromJson(json);
            if (m.source.equals("server-1") && check.test(m)) return true;
        }
        return false;
    }
}
