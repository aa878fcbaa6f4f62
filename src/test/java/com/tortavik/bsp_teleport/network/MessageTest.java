package com.tortavik.bsp_teleport.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** What Messenger does with a message from another server that it can't fully read. */
class MessageTest {

    @Test
    void aMessageThisServerCannotReadIsRefusedAndMissingPartsReadAsEmpty() {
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
