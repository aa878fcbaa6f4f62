package com.tortavik.bsp_teleport.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The wire form of the messages that servers exchange over Redis. */
class MessageTest {

    @Test
    void aRequestCrossesTheWireAndOneThisServerCannotReadIsRefused() {
        Message sent = new Message(Message.Type.TP_REQUEST, Message.To.PLAYER, "Steve")
                .put("kind", "tpa").put("requestId", null);
        sent.source = "lobby";

        Message got = Message.fromJson(sent.toJson());
        assertEquals(Message.Type.TP_REQUEST, got.type);
        assertEquals(Message.To.PLAYER, got.to);
        assertEquals("Steve", got.target);
        assertEquals("lobby", got.source);
        assertEquals("tpa", got.get("kind"));
        assertEquals("", got.get("requestId"));
        assertFalse(got.flag("out"));

        // A type from a newer server, or no type at all, is refused rather than handled as null.
        assertThrows(IllegalArgumentException.class,
                () -> Message.fromJson("{\"type\":\"TP_LATER\",\"to\":\"ALL\",\"target\":\"*\"}"));
        assertThrows(IllegalArgumentException.class, () -> Message.fromJson("{\"to\":\"ALL\",\"target\":\"*\"}"));

        // Explicit nulls for data and source read as empty, so handlers need no null checks.
        Message bare = Message.fromJson("{\"type\":\"TELL\",\"to\":\"PLAYER\",\"target\":\"Alex\",\"data\":null,\"source\":null}");
        assertEquals("", bare.get("text"));
        assertEquals("", bare.source);
    }
}
