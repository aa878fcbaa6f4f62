/*
 * Runs server-1 with MySQL storage and Redis on a database and channel of the test's own, while
 * the test plays server-2 through its own RedisLink. The test publishes JSON messages stamped with
 * source server-2, and everything the link hears lands in a queue that heard() reads. network()
 * creates the database and waits until the two sides hear each other before it runs a test's body.
 * Its finally clause always resets the network config and drops the database. Each body drives
 * server-1 through a TestServer and checks what server-1 published.
 */
package com.tortavik.bsp_teleport.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.api.Destination;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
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
        // Yan asks for xena, whom server-1 knows to be on server-2, so the request must go out
        // over Redis. The test answers as server-2 with an acceptance carrying xena's position,
        // and server-1 must then send yan to server-2.
        network(dir, (s, other, heard) -> {
            ServerPlayer yan = s.join("yan");
            assertTrue(heard(heard, m -> m.type == Message.Type.PLAYER_LIST && m.get("names").equals("yan")));
            s.run(yan, "/tpa xena");
            assertTrue(heard(heard, m -> m.type == Message.Type.TP_REQUEST && m.target.equals("xena")
                    && m.get("fromName").equals("yan")));
            // recipientPosition is a semicolon-joined position in the order of Position's fields:
            // server, dimension, x, y, z and two more numbers, here on server-2.
            other.publish(fromServer2(new Message(Message.Type.TP_RESPONSE, Message.To.PLAYER, "yan")
                    .put("accepted", "true").put("recipientName", "xena")
                    .put("recipientPosition", "server-2;minecraft:overworld;5.5;70;5.5;0;0")));
            // The acceptance only takes effect as server-1 ticks, so the test ticks until yan's
            // packets show the connect.
            assertTrue(s.tickUntil(() -> s.seen(yan).contains("Connect server-2")), s.seen(yan).toString());
        });
    }

    @Test
    void another_server_moves_tells_and_locates_a_player_here_and_the_apis_own_channel_carries_both_ways(
            @TempDir Path dir) throws Exception {
        network(dir, (s, other, heard) -> {
            ServerPlayer yan = s.join("yan");
            List<String> got = new ArrayList<>();
            BspTeleportApi.get().subscribe("test:chat", (from, payload) -> got.add(from + " " + payload));
            // Four messages go out back to back: a forced move of yan to 20.5, 70, 20.5 on
            // server-1, a chat line, a position request from zed, and a custom broadcast on
            // test:chat.
            other.publish(fromServer2(new Message(Message.Type.TP_FORCE, Message.To.PLAYER, "yan").put("by", "boss")
                    .put("destination", new Destination("server-1", "minecraft:overworld", 20.5, 70, 20.5, "").serialize())));
            other.publish(fromServer2(new Message(Message.Type.TELL, Message.To.PLAYER, "yan").put("text", "hi from afar")));
            other.publish(fromServer2(new Message(Message.Type.POSITION_REQUEST, Message.To.PLAYER, "yan")
                    .put("asker", "zed").put("purpose", "to")));
            other.publish(fromServer2(new Message(Message.Type.CUSTOM, Message.To.ALL, "*")
                    .put("channel", "test:chat").put("payload", "ping")));
            // The wait ends when the custom payload has reached the subscriber, and the checks
            // below expect the three earlier messages to have been handled by then as well.
            assertTrue(s.tickUntil(() -> !got.isEmpty()));
            assertEquals(List.of("server-2 ping"), got);
            assertEquals(20.5, yan.m_20185_());
            assertTrue(s.said(yan).endsWith("You were moved by boss.\nhi from afar"), s.said(yan));
            // The reply goes to zed and starts with x 20.5, so the forced move had been applied
            // before the position request was answered.
            assertTrue(heard(heard, m -> m.type == Message.Type.POSITION_RESULT && m.target.equals("zed")
                    && m.get("position").startsWith("server-1;minecraft:overworld;20.5;70")));
            // A publish on the API's own channel must leave as a CUSTOM message that the test's
            // link hears.
            assertTrue(BspTeleportApi.get().publish("test:chat", "pong"));
            assertTrue(heard(heard, m -> m.type == Message.Type.CUSTOM && m.get("payload").equals("pong")));
        });
    }

    /**
     * The body of a test, given the running server-1, the test's link acting as server-2, and the
     * queue of every JSON string the link heard.
     */
    private interface Network {
        void run(TestServer server, RedisLink other, BlockingQueue<String> heard) throws Exception;
    }

    /**
     * This server (server-1) with MySQL and Redis on, on a database and a channel of the test's own, and the test's
     * link on that channel; once both hear each other (server-2's player list, naming xena, has come in), the body
     * runs.
     */
    private static void network(Path dir, Network body) throws Exception {
        // db is bsptp_test_ followed by the 32 hex digits of a UUID; characters 11 to 19 are the
        // first 8 of those digits, so the cluster name is "test" plus them.
        String db = "bsptp_test_" + UUID.randomUUID().toString().replace("-", ""), cluster = "test" + db.substring(11, 19);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        try (Connection root = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "")) {
            root.createStatement().executeUpdate("CREATE DATABASE " + db);
            // The database section goes to TestServer.network before the server is built, and is
            // set back to null in the finally.
            TestServer.network("[database]\nuser = \"root\"\ndatabase = \"" + db + "\"\n");
            // The channel bsp_teleport:<cluster>:v1 is built from the same cluster name the server
            // gets in its config, which puts both on one channel.
            try (RedisLink other = new RedisLink("localhost", 6379, "", false, 0, "bsp_teleport:" + cluster + ":v1",
                    heard::add);
                 TestServer s = new TestServer(dir, "[storage]\nmode = \"mysql\"\n[redis]\nenabled = true\ncluster = \""
                         + cluster + "\"\n[teleport]\nwarmupSeconds = 0\ncooldownSeconds = 0\n"
                         + "[network]\nswitchGapSeconds = 0\ndepartureHoldTicks = 0\n")) {
                other.start();
                String list = fromServer2(new Message(Message.Type.PLAYER_LIST, Message.To.ALL, "*").put("names", "xena"));
                // The player list is published again on every check until server-1 has placed xena
                // on server-2 and has published something the link heard.
                assertTrue(s.tickUntil(() -> other.publish(list) && !heard.isEmpty()
                        && "server-2".equals(PlayerDirectory.serverOf("xena"))));
                body.run(s, other, heard);
            } finally {
                TestServer.network(null);
                // The database is dropped in finally, so a failed test still removes it.
                root.createStatement().executeUpdate("DROP DATABASE " + db);
            }
        }
    }

    /**
     * With source set to server-2, server-1 treats the message as coming from another server.
     */
    private static String fromServer2(Message message) {
        message.source = "server-2";
        return message.toJson();
    }

    /** Whether a message that this server published, and that passes the check, arrived within 10 s. */
    private static boolean heard(BlockingQueue<String> heard, Predicate<Message> check) throws InterruptedException {
        // Each poll waits up to 10 s, so the limit applies per message. Messages that don't match
        // are consumed and lost to later calls, and the wait starts over.
        for (String json; (json = heard.poll(10, TimeUnit.SECONDS)) != null; ) {
            Message m = Message.fromJson(json);
            // The test's own messages, sourced server-2, are skipped here.
            if (m.source.equals("server-1") && check.test(m)) return true;
        }
        return false;
    }
}
