package com.tortavik.bsp_teleport.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The start's client mode for the local player alice, in a JVM of its own working in a folder. */
final class ClientMode {
    private ClientMode() {
    }

    /**
     * Hands the lines to the start's console one at a time, then "stop", and gives back what it printed. A line
     * "wait <ms>" lets the game run that long once every line before it has been taken; "until <text>" waits (10 s at
     * most) until the start has printed that text.
     */
    static String run(Path dir, String... lines) throws Exception {
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--client", "alice")
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        StringBuffer out = new StringBuffer();
        CompletableFuture<Void> reading = CompletableFuture.runAsync(() -> {
            try (InputStream in = start.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (Exception e) {
                out.append(e);
            }
        });
        try (Writer in = start.outputWriter(StandardCharsets.UTF_8)) {
            int probes = 0;
            for (String line : lines) {
                if (line.startsWith("wait ")) {
                    in.write("pos alice\n");
                    in.flush();
                    probes++;
                    for (int i = 0; i < 600 && out.toString().split("\\[alice pos]", -1).length <= probes; i++) Thread.sleep(50);
                    Thread.sleep(Long.parseLong(line.substring(5)));
                } else if (line.startsWith("until ")) {
                    in.flush();
                    for (int i = 0; i < 200 && !out.toString().contains(line.substring(6)); i++) Thread.sleep(50);
                } else {
                    in.write(line + "\n");
                }
            }
            in.write("stop\n");
        }
        assertTrue(start.waitFor(60, TimeUnit.SECONDS));
        reading.join();
        return out.toString();
    }
}
