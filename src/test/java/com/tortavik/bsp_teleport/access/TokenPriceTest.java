package com.tortavik.bsp_teleport.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The admin panel fills its rental length box with describeLength and reads it back with parseLength. */
class TokenPriceTest {

    @Test
    void a_rental_length_reads_back_as_the_same_hours_and_anything_else_is_refused() {
        for (int hours : new int[] {1, 5, 36, 168, 8760}) {
            assertEquals(hours, TokenPrice.parseLength(TokenPrice.describeLength(hours)));
        }
        assertEquals(48, TokenPrice.parseLength("48"));
        assertTrue(TokenPrice.parseLength("90m") < 0, "not whole hours");
        assertTrue(TokenPrice.parseLength("soon") < 0, "not a length");
    }
}
