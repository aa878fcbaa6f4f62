/*
 * Checks that Storage in mysql mode writes homes, warps, a pending landing, a priced token and an
 * access grant from one server to MariaDB, and that a second server loads them back. The test
 * creates its own database, writes the network and server config files, and loads both specs from
 * them. It starts each server through start() and waits with tickUntil(), because Storage's
 * database results only reach a server as it ticks. In finally both specs get empty in-memory
 * configs and the database is dropped.
 */
package com.tortavik.bsp_teleport.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With storage.mode "mysql", what one server hands Storage is read back by the next from the MariaDB on localhost. */
class MySqlStoreTest {

    @Test
    void homes_warps_a_landing_priced_tokens_and_access_grants_saved_by_one_server_load_on_the_next(@TempDir Path dir) throws Exception {
        // A random database name keeps each run apart from others on the same MariaDB.
        String db = "bsptp_test_" + UUID.randomUUID().toString().replace("-", "");
        try (Connection root = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "")) {
            root.createStatement().executeUpdate("CREATE DATABASE " + db);
            try {
                Files.createDirectories(dir.resolve("config"));
                // The network config file points at the new database on localhost as root, and the
                // server config selects mysql storage.
                Files.writeString(dir.resolve("config").resolve(NetworkConfig.FILE),
                        "[database]\nhost = \"localhost\"\nport = 3306\ndatabase = \"" + db + "\"\nuser = \"root\"\npassword = \"\"\n");
                Files.createDirectories(dir.resolve("serverconfig"));
                Files.writeString(dir.resolve("serverconfig/bsp_teleport-server.toml"), "[storage]\nmode = \"mysql\"\n");
                // Both specs are loaded from the files just written, before any server starts, so
                // Storage reads mysql mode and these connection settings.
                new ModConfig(ModConfig.Type.COMMON, NetworkConfig.SPEC, "bsp_teleport", NetworkConfig.FILE).load(dir.resolve("config"));
                new ModConfig(ModConfig.Type.SERVER, TeleportConfig.SPEC, "bsp_teleport").load(dir.resolve("serverconfig"));

                UUID owner = UUID.randomUUID();
                Home home = new Home("base", new Position("server-1", "minecraft:overworld", 12.5, 70, -3.5, 90f, 10f),
                        1_700_000_000_000L, "By the river", true, "minecraft:oak_door");
                Warp warp = new Warp("market", new Position("server-1", "minecraft:the_nether", -40.5, 90, 12.5, 0f, 0f),
                        5, true, "minecraft:emerald", false, "No PvP", false);
                Destination landing = new Destination("server-2", "minecraft:the_end", 100.5, 64, 0.5, "Welcome");
                TokenAssignment token = new TokenAssignment(3, AccessGrant.Kind.SERVER, "survival", 72, "Rent it",
                        new TokenPrice(true, 250, true, true, 4000, false));
                AccessGrant arena = new AccessGrant(owner, AccessGrant.Kind.SERVER, "arena", AccessGrant.Tier.MAIN,
                        0L, 1_700_000_000_000L);

                // first and next get different world folders, so whatever next finds must come
                // from the database rather than from saved world data.
                MinecraftServer first = start(dir.resolve("first"));
                AtomicBoolean written = new AtomicBoolean();
                Storage.homeSaved(owner, home);
                Storage.warpSaved(warp);
                Storage.tokenSaved(token);
                Storage.accessSaved(arena);
                // The landing is written with a callback, and ticking until it has run makes sure
                // the write is done before the first server stops.
                Storage.savePending(owner, landing, () -> written.set(true));
                tickUntil(first, written::get);
                Storage.onServerStopping(new ServerStoppingEvent(first));

                MinecraftServer next = start(dir.resolve("next"));
                // Storage gets a login event for the owner on next before the pending landing is
                // peeked.
                Storage.onPlayerLoggedIn(new PlayerEvent.PlayerLoggedInEvent(
                        new ServerPlayer(next, next.m_129783_(), new GameProfile(owner, "Steve"))));
                AtomicReference<Destination> waiting = new AtomicReference<>();
                // The landing comes back only through the callback, so the next wait holds until
                // it has arrived and the tokens are loaded.
                Storage.peekPending(owner, waiting::set);
                tickUntil(next, () -> waiting.get() != null && !AccessService.tokens(next).isEmpty());
                TokenAssignment loaded = AccessService.tokens(next).get(3);
                // The owner isn't online on the next server: its grant and revoke start from the grants in the database.
                String refusal = AccessService.grant(next, owner, AccessGrant.Kind.SERVER, "survival", AccessGrant.Tier.MAIN, 0);
                // The revoke returns true only if the stored arena grant was found.
                boolean revoked = AccessService.revoke(next, owner, AccessGrant.Kind.SERVER, "arena");
                // After the revoke, the owner's grants read from the database must be empty.
                List<AccessGrant> stored = Storage.loadAccessNow(owner).get();
                Storage.onServerStopping(new ServerStoppingEvent(next));
                ServerLifecycleHooks.handleServerStopped(next);

                assertEquals(List.of(home), TeleportData.get(next).homesOf(owner));
                assertEquals(List.of(warp), List.copyOf(TeleportData.get(next).warps()));
                assertEquals(landing, waiting.get());
                assertEquals(token, loaded);
                assertEquals("access.main_already", refusal);
                assertTrue(revoked);
                assertEquals(List.of(), stored);
            } finally {
                // The configs read from the test's folder go back to their defaults for the tests after this one.
                TeleportConfig.SPEC.setConfig(CommentedConfig.inMemory());
                NetworkConfig.SPEC.setConfig(CommentedConfig.inMemory());
                root.createStatement().executeUpdate("DROP DATABASE " + db);
            }
        }
    }

    /**
     * Builds a server on world, runs the about-to-start hook and Storage's started handler, then
     * ticks until Storage reports that it is connected to MySQL.
     */
    private static MinecraftServer start(Path world) throws InterruptedException {
        MinecraftServer server = new MinecraftServer(world);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        Storage.onServerStarted(new ServerStartedEvent(server));
        tickUntil(server, () -> Storage.status().startsWith("mysql: connected"));
        return server;
    }

    /** Ticks the server, which hands it the storage thread's results, until {@code done} holds. */
    private static void tickUntil(MinecraftServer server, BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of one tick and a 25 ms sleep, about 10 s plus tick time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            server.tickServer();
            Thread.sleep(25);
        }
        // done is checked once more, so a timeout fails with Storage.status() as its message.
        assertTrue(done.getAsBoolean(), Storage.status());
    }
}
