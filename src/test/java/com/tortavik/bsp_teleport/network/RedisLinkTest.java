package com.tortavik.bsp_teleport.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The Redis link as Messenger runs it, through the Redis server on localhost:6379. */
class RedisLinkTest {

    @Test
    void aPublishedMessageReachesTheSubscriberOfTheChannel() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        String channel = "bsp_teleport:test-" + UUID.randomUUID() + ":v1";
        try (RedisLink link = new RedisLink("localhost", 6379, "", false, 0, channel, received::add)) {
            link.start();
            Message sent = new Message(Message.Type.TELL, Message.To.PLAYER, "Steve").put("text", "hello");
            sent.source = "lobby";
            // The link counts as listening once SUBSCRIBE is written, before Redis confirms it,
            // so the message is sent again until it arrives.
            String json = null;
            for (int i = 0; i < 50 && json == null; i++) {
                link.publish(sent.toJson());
                json = received.poll(200, TimeUnit.MILLISECONDS);
            }
            assertNotNull(json, "nothing arrived on " + link.describe());
            Message got = Message.fromJson(json);
            assertEquals(Message.Type.TELL, got.type);
            assertEquals("Steve", got.target);
            assertEquals("lobby", got.source);
            assertEquals("hello", got.get("text"));
        }
    }
}
