package com.tortavik.bsp_teleport.storage;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

/**
 * The network connection (database + Redis) settings the servers of a network share, in their own
 * file, next to the server config.
 *
 * The server config is sent to every player who joins, so passwords left there would leak.
 * This file is never sent to players; keep it out of client packs too.
 *
 * Before the server starts, any non-default value of those keys is moved here from
 * bsp_teleport-server.toml, which loses those values.
 */
public final class NetworkConfig {

    /**
     * Named in the move warning, so an admin can find the file under config/.
     */
    public static final String FILE = "bsp_teleport-network.toml";

    public static final ForgeConfigSpec SPEC;

    // --- database ---
    public static final ForgeConfigSpec.ConfigValue<String> DB_HOST;
    public static final ForgeConfigSpec.IntValue DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> DB_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> DB_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> DB_TABLE_PREFIX;
    public static final ForgeConfigSpec.BooleanValue DB_SSL;

    // --- redis ---
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue REDIS_SSL;
    public static final ForgeConfigSpec.IntValue REDIS_DB;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // The first comment is written at the head of the file, above the database section.
        b.comment(
            "BSP-Teleport's network connection: the MySQL or MariaDB database and Redis that every server of a network shares.",
            "Used only when storage.mode in the server config (bsp_teleport-server.toml) is \"mysql\".",
            "This file stays on the server: unlike the server config it is never sent to players. Keep it private,",
            "and leave it out of any client pack."
        ).push("database");
        DB_HOST = b.comment("Database host name or address.").define("host", "localhost");
        // Limited to valid TCP ports, 1 to 65535.
        DB_PORT = b.comment("Database port.").defineInRange("port", 3306, 1, 65535);
        DB_DATABASE = b.comment("Name of the existing database (schema) to use. BSP-Core's can be shared: the tables are prefixed.").define("database", "bsp");
        DB_USER = b.comment("Database user. It needs CREATE, SELECT, INSERT, UPDATE and DELETE on that database.").define("user", "bsp");
        DB_PASSWORD = b.comment("Database password.").define("password", "");
        DB_TABLE_PREFIX = b.comment("Prefix for this mod's tables. Letters, digits and underscores only.").define("tablePrefix", "bsptp_");
        DB_SSL = b.comment("Connect with SSL/TLS.").define("useSsl", false);
        b.pop();

        b.comment("Redis, optional (switched on with redis.enabled in the server config).")
         .push("redis");
        REDIS_HOST = b.define("host", "localhost");
        REDIS_PORT = b.defineInRange("port", 6379, 1, 65535);
        REDIS_PASSWORD = b.comment("Password of the Redis default user, or empty.").define("password", "");
        REDIS_SSL = b.comment("Connect with TLS.").define("useSsl", false);
        // 0 to 15 matches the 16 databases a default Redis setup has.
        REDIS_DB = b.comment("Redis database index.").defineInRange("db", 0, 0, 15);
        b.pop();

        SPEC = b.build();
    }

    private NetworkConfig() {}

    /**
     * Pairs a key of the server config with its new key here. Both must hold the same type T. When
     * secret is set, the value never shows in the result, which goes to the log.
     */
    private record Moved<T>(String name, ForgeConfigSpec.ConfigValue<T> old,
                            ForgeConfigSpec.ConfigValue<T> now, boolean secret) {

        /**
         * When the old value is not its default: copies it if the new one is still at its default,
         * and clears the old line. Returns what happened, or null when there was nothing to move.
         */
        String move() {
            T was = old.get();
            // An old value equal to its default cannot be told from an unset one, so it is never
            // moved. The old line is then left alone.
            if (was.equals(old.getDefault())) return null;
            String what;
            // The new file wins: the old value is copied only while the new key is still at its
            // default.
            if (now.get().equals(now.getDefault())) {
                now.set(was);
                what = name + " moved";
            } else if (now.get().equals(was)) {
                what = name + " already here";
            } else {
                // Both files set to different values: this file keeps its own.
                what = name + " already set here, the old value was dropped";
            }
            // Reset in every branch, so the next run finds the default and returns null.
            old.set(old.getDefault());
            // Example: "database port moved (3307)". The password entries give only "database
            // password moved".
            return secret ? what : what + " (" + was + ")";
        }
    }

    /**
     * Built fresh on each call. The order here is the order of the entries in the warning.
     */
    private static List<Moved<?>> moved() {
        return List.of(
            new Moved<>("database host", TeleportConfig.OLD_STORAGE_HOST, DB_HOST, false),
            new Moved<>("database port", TeleportConfig.OLD_STORAGE_PORT, DB_PORT, false),
            new Moved<>("database name", TeleportConfig.OLD_STORAGE_DATABASE, DB_DATABASE, false),
            new Moved<>("database user", TeleportConfig.OLD_STORAGE_USER, DB_USER, false),
            new Moved<>("database password", TeleportConfig.OLD_STORAGE_PASSWORD, DB_PASSWORD, true),
            new Moved<>("table prefix", TeleportConfig.OLD_STORAGE_TABLE_PREFIX, DB_TABLE_PREFIX, false),
            new Moved<>("database SSL", TeleportConfig.OLD_STORAGE_SSL, DB_SSL, false),
            new Moved<>("Redis host", TeleportConfig.OLD_REDIS_HOST, REDIS_HOST, false),
            new Moved<>("Redis port", TeleportConfig.OLD_REDIS_PORT, REDIS_PORT, false),
            new Moved<>("Redis password", TeleportConfig.OLD_REDIS_PASSWORD, REDIS_PASSWORD, true),
            new Moved<>("Redis TLS", TeleportConfig.OLD_REDIS_SSL, REDIS_SSL, false),
            new Moved<>("Redis database", TeleportConfig.OLD_REDIS_DB, REDIS_DB, false));
    }

    /**
     * Moves any non-default line from bsp_teleport-server.toml, which loses it.
     * Saves both files when anything moved. Returns what moved. Idempotent: the second run finds nothing.
     */
    public static List<String> moveFromServerConfig() {
        List<String> done = new ArrayList<>();
        for (Moved<?> m : moved()) {
            String what = m.move();
            if (what != null) done.add(what);
        }
        // Nothing is saved when nothing moved, so a second run writes no files.
        if (!done.isEmpty()) {
            // This file is saved first. If either save throws, the values are still on disk in one
            // of the two files.
            SPEC.save();
            TeleportConfig.SPEC.save();
            BSPTeleport.LOGGER.warn("BSP-Teleport storage: the network connection settings were in bsp_teleport-server.toml, which is sent to every player who joins. They are now in config/{} and cleared from the server config: {}. If they are also in defaultconfigs/bsp_teleport-server.toml, clear them there too.",
                FILE, String.join(", ", done));
        }
        return done;
    }

    /** Moves the settings before the server starts; a failure is only logged. */
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Only RuntimeException is caught. A failure is logged and the server goes on starting.
        try {
            moveFromServerConfig();
        } catch (RuntimeException e) {
            BSPTeleport.LOGGER.error("BSP-Teleport storage: could not move the connection settings out of bsp_teleport-server.toml: {}", e.toString());
        }
    }
}
