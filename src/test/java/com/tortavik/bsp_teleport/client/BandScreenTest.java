package com.tortavik.bsp_teleport.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's client mode, in a JVM of its own: the band's key opens it, and its Set home sets a home on the server. */
class BandScreenTest {

    @Test
    void set_home_typed_into_the_band_screen_sets_the_home_on_the_server(@TempDir Path dir) throws Exception {
        // The key is read at the end of a client tick; "hud" gives the band the time to come back and open.
        String out = ClientMode.run(dir, "key key.bsp_teleport.band", "hud", "click 110 198", "type base", "press enter",
                "screen");
        assertTrue(out.contains("[alice] Home base set.") && out.contains("[screen] Teleport Band")
                && out.contains("ffe6eaf2 base\n"), out);
    }
}
