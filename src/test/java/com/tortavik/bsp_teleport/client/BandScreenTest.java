package com.tortavik.bsp_teleport.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's client mode, in a JVM of its own: the band's key opens it, and its Set home sets a home on the server. */
class BandScreenTest {

    @Test
    void set_home_typed_into_the_band_screen_sets_the_home_on_the_server(@TempDir Path dir) throws Exception {
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--client", "alice")
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (Writer in = start.outputWriter(StandardCharsets.UTF_8)) {
            in.write("key key.bsp_teleport.band\nclick 110 198\ntype base\npress enter\nscreen\nstop\n");
        }
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(start.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("[alice] Home base set.") && out.contains("[screen] Teleport Band")
                && out.contains("ffe6eaf2 base\n"), out);
    }
}
