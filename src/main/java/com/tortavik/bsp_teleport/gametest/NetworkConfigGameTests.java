/*
 * Game tests checking that database and Redis connection settings move out of the synced server
 * config into the network config, and that reloading keeps using Forge's own server config object.
 * The first test fills in the old server-config fields and saves them. It then runs the move and
 * checks the values, the log messages, the file on disk, that a repeat finds nothing, and that
 * reload also moves them. Finally it scans TeleportConfig's public field names. Each test puts
 * back every value it touched in finally and saves, so the files match the restored state.
 */
package com.tortavik.bsp_teleport.gametest;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.storage.NetworkConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names such as "empty" are used without a class-name prefix.
 */
@PrefixGameTestTemplate(false)

@GameTestHolder("bsp_teleport")

public class NetworkConfigGameTests {

    private static final String EMPTY = "empty";

    /**
     * Reads the raw TOML from the world's serverconfig folder, so the checks see what was written
     * to disk rather than the values held in memory. Any IOException goes to the caller's catch.
     */
    private static String serverFile(GameTestHelper h) throws IOException {
        Path path = h.m_177100_().m_7654_()
                .m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig").resolve("bsp_teleport-server.toml");
        return Files.readString(path);
    }

    /**
     * The database and Redis connection settings leave the synced server config
     * and move to the network file, checked both in the loaded values and in
     * the server file on disk.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void connection_settings_move_out_of_the_synced_server_config(GameTestHelper h) {
        // The current network values are kept so the finally block can write them back.
        String dbPw = NetworkConfig.DB_PASSWORD.get();
        String redisPw = NetworkConfig.REDIS_PASSWORD.get();
        String host = NetworkConfig.DB_HOST.get();
        int port = NetworkConfig.DB_PORT.get();
        try {
            // Stand in for a first start onto an older server file.
            TeleportConfig.OLD_STORAGE_PASSWORD.set("pw-db-test");
            TeleportConfig.OLD_STORAGE_HOST.set("db.test");
            TeleportConfig.OLD_STORAGE_PORT.set(3307);
            TeleportConfig.OLD_REDIS_PASSWORD.set("pw-redis-old");
            // The network file already carries a Redis password: it wins.
            NetworkConfig.REDIS_PASSWORD.set("pw-redis-new");
            // Saving first puts the old values on disk, so the later file check proves the move
            // removed them from the file.
            TeleportConfig.SPEC.save();

            List<String> moved = NetworkConfig.moveFromServerConfig();

            h.m_246336_(NetworkConfig.DB_PASSWORD.get().equals("pw-db-test")
                    && NetworkConfig.DB_HOST.get().equals("db.test")
                    && NetworkConfig.DB_PORT.get() == 3307,
                    "the database settings moved to the network file");
            // After the move the old fields must be back at their defaults: empty passwords,
            // "localhost" and 3306.
            h.m_246336_(TeleportConfig.OLD_STORAGE_PASSWORD.get().isEmpty()
                    && TeleportConfig.OLD_REDIS_PASSWORD.get().isEmpty()
                    && TeleportConfig.OLD_STORAGE_HOST.get().equals("localhost")
                    && TeleportConfig.OLD_STORAGE_PORT.get() == 3306,
                    "the synced server config holds no password and no address any more");
            h.m_246336_(NetworkConfig.REDIS_PASSWORD.get().equals("pw-redis-new"),
                    "a value already in the network file wins");

            String said = String.join("; ", moved);
            // The messages may name the host, e.g. "db.test", but the next check requires that no
            // password ever appears.
            h.m_246336_(said.contains("database password moved")
                    && said.contains("Redis password already set here")
                    && said.contains("db.test"), "the log line says what moved: " + said);
            // "pw-redis" matches both the old and the new Redis password.
            h.m_246336_(!said.contains("pw-db-test") && !said.contains("pw-redis"),
                    "and never a password");

            // On disk now: the server file knows no password and no address.
            String file = serverFile(h);
            h.m_246336_(!file.contains("pw-db-test") && !file.contains("pw-redis")
                    && !file.contains("db.test"),
                    "the server file on disk no longer has them");

            // A second start finds nothing left to move.
            h.m_246336_(NetworkConfig.moveFromServerConfig().isEmpty(),
                    "a second start finds nothing to move");

            // A password saved to the server file again is moved out by a reload.
            TeleportConfig.OLD_REDIS_PASSWORD.set("pw-redis-again");
            TeleportConfig.SPEC.save();
            // Resetting to the default leaves nothing in the network file to win over the old
            // value, so the reload's move must carry "pw-redis-again" across.
            NetworkConfig.REDIS_PASSWORD.set(NetworkConfig.REDIS_PASSWORD.getDefault());
            TeleportConfig.reload(h.m_177100_().m_7654_());
            h.m_246336_(TeleportConfig.OLD_REDIS_PASSWORD.get().isEmpty()
                    && NetworkConfig.REDIS_PASSWORD.get().equals("pw-redis-again"),
                    "reload moves it too");
            h.m_246336_(!serverFile(h).contains("pw-redis-again"),
                    "and it is gone from the server file on disk");

            // Apart from the OLD_ ones, no TeleportConfig field may hold a password or host.
            for (Field f : TeleportConfig.class.getFields()) {
                String name = f.getName();
                if ((name.contains("PASSWORD") || name.contains("HOST")) && !name.startsWith("OLD_")) {
                    h.m_177284_("TeleportConfig." + name + " would put a connection setting in the synced server config");
                }
            }
        } catch (IOException e) {
            h.m_177284_("could not read the server config file: " + e);
        } finally {
            // The old fields go back to their defaults, not to the values they held when the test
            // started.
            TeleportConfig.OLD_STORAGE_PASSWORD.set(TeleportConfig.OLD_STORAGE_PASSWORD.getDefault());
            TeleportConfig.OLD_REDIS_PASSWORD.set(TeleportConfig.OLD_REDIS_PASSWORD.getDefault());
            TeleportConfig.OLD_STORAGE_HOST.set(TeleportConfig.OLD_STORAGE_HOST.getDefault());
            TeleportConfig.OLD_STORAGE_PORT.set(TeleportConfig.OLD_STORAGE_PORT.getDefault());
            NetworkConfig.DB_PASSWORD.set(dbPw);
            NetworkConfig.REDIS_PASSWORD.set(redisPw);
            NetworkConfig.DB_HOST.set(host);
            NetworkConfig.DB_PORT.set(port);
            // Both specs are saved so the files on disk hold the restored values as well.
            NetworkConfig.SPEC.save();
            TeleportConfig.SPEC.save();
        }
        h.m_177412_();
    }

    /**
     * After a reload the spec still uses Forge's own server config: a change
     * made to it is seen by the spec and written to the file by a save.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void reload_keeps_forges_own_config_file(GameTestHelper h) {
        boolean before = TeleportConfig.SUPPRESS_JOIN_LEAVE.get();
        try {
            // Reloading first means everything below checks the state after a reload.
            TeleportConfig.reload(h.m_177100_().m_7654_());

            CommentedConfig forge = TeleportConfig.forgeFileForTest();
            h.m_246336_(forge != null, "Forge's server config file is known");

            // The flip is written straight into Forge's config object under
            // network.suppressJoinLeaveMessages, bypassing the spec's setter.
            forge.set(List.of("network", "suppressJoinLeaveMessages"), !before);
            // The spec re-reads its values here, so the check below shows whether it is bound to
            // that object.
            TeleportConfig.SPEC.afterReload();
            h.m_246336_(TeleportConfig.SUPPRESS_JOIN_LEAVE.get() == !before,
                    "a change Forge loads after a reload is seen");

            TeleportConfig.SPEC.save();
            // With before false, the file must contain "suppressJoinLeaveMessages = true".
            h.m_246336_(serverFile(h).contains("suppressJoinLeaveMessages = " + !before),
                    "and a save writes it, not the old value");
        } catch (IOException e) {
            h.m_177284_("could not read the server config: " + e);
            // The return skips the final line, but the finally block still restores the switch and
            // saves.
            return;
        } finally {
            TeleportConfig.SUPPRESS_JOIN_LEAVE.set(before);
            TeleportConfig.SPEC.save();
        }
        h.m_177412_();
    }
}
