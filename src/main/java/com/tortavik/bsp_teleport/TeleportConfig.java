/*
 * Holds the mod's server settings as one Forge config spec, built once in the static block as
 * nested TOML sections whose handles are the static fields. Callers read a handle through getOr,
 * so a read made while no config is bound returns a fallback instead of failing. onConfigEvent
 * records the config data Forge loads for this spec, and reload re-reads that data or opens the
 * TOML directly, rebinds SPEC, then has NetworkConfig move old connection values out. mysql() and
 * redis() gate shared storage and live messaging: redis() needs mysql(), and mysql() is false in
 * singleplayer.
 */
package com.tortavik.bsp_teleport;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.tortavik.bsp_teleport.storage.NetworkConfig;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Has only static members, and its private constructor prevents instances; every field is final
 * and is assigned exactly once in the static block.
 */
public final class TeleportConfig {

    /**
     * Built last in the static block; onConfigEvent compares event specs against this exact
     * instance.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> SERVER_NAME;
    public static final IntValue LANDING_SECONDS;
    public static final IntValue SWITCH_GAP_SECONDS;
    public static final IntValue PLACE_GAP_SECONDS;
    public static final IntValue DEPARTURE_HOLD_TICKS;
    /**
     * Each entry is meant to read "bspCoreId=proxyName", but the validator passed to
     * defineListAllowEmpty only checks that each element is a String, so a malformed entry is
     * still accepted here.
     */
    public static final ConfigValue<List<? extends String>> SERVER_ALIASES;
    public static final BooleanValue SUPPRESS_JOIN_LEAVE;

    public static final IntValue WARMUP_SECONDS;
    public static final IntValue COOLDOWN_SECONDS;
    public static final IntValue INVULNERABLE_SECONDS;
    public static final IntValue SKIP_COOLDOWN_COINS;
    public static final BooleanValue CANCEL_ON_DAMAGE;
    public static final BooleanValue CANCEL_ON_MOVE;

    /**
     * mysql() compares this case-insensitively with "mysql"; any other value, including a typo,
     * means local storage.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_MODE;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_CLUSTER;
    public static final BooleanValue REDIS_ENABLED;
    /**
     * The old connection keys sit under two sections, storage and redis, so keys such as host,
     * port, password and ssl repeat without clashing, because their full paths differ.
     */
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_PASSWORD;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_STORAGE_TABLE_PREFIX;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_REDIS_HOST;
    public static final ForgeConfigSpec.ConfigValue<String> OLD_REDIS_PASSWORD;
    public static final IntValue OLD_STORAGE_PORT;
    public static final IntValue OLD_REDIS_PORT;
    public static final IntValue OLD_REDIS_DB;
    public static final BooleanValue OLD_STORAGE_SSL;
    public static final BooleanValue OLD_REDIS_SSL;

    public static final ForgeConfigSpec.ConfigValue<String> GLOBAL_SPAWN_WARP;
    public static final IntValue RAID_HOME_DISTANCE;
    public static final IntValue RAID_RANDOM_DISTANCE;

    public static final BooleanValue SOUNDS;

    public static final IntValue HOME_SLOTS;

    public static final BooleanValue RTP_ENABLED;
    public static final BooleanValue RTP_USE_BORDER;
    /**
     * minRadius and maxRadius are checked only against their own ranges, so the spec allows
     * minRadius above maxRadius; minY and maxY are the same.
     */
    public static final IntValue RTP_MIN_RADIUS;
    public static final IntValue RTP_MAX_RADIUS;
    public static final IntValue RTP_TRIES;
    public static final IntValue RTP_MIN_Y;
    public static final IntValue RTP_MAX_Y;
    public static final ConfigValue<List<? extends String>> BACK_RESTRICTED_WORLDS;
    public static final ConfigValue<List<? extends String>> RTP_WORLDS;
    public static final ConfigValue<List<? extends String>> RTP_UNSAFE_BLOCKS;

    public static final IntValue REQUEST_SECONDS;

    public static final IntValue PORTAL_MAX_SIZE;
    public static final IntValue PORTAL_MAX_OPENING;
    public static final IntValue PORTAL_MAX_DESTINATIONS;
    public static final ForgeConfigSpec.ConfigValue<String> PORTAL_TIME_ZONE;

    public static final BooleanValue ACCESS_ENABLED;
    public static final BooleanValue ACCESS_REFUSE_AT_LOGIN;
    public static final ForgeConfigSpec.ConfigValue<String> ACCESS_LOBBY;
    public static final IntValue ACCESS_RENT_HOURS;

    public static final ConfigValue<List<? extends String>> MAP_HIDDEN_SERVERS;
    public static final ForgeConfigSpec.ConfigValue<String> MAP_FIRST_SERVER;

    static {
        // Every push opens a nested TOML table and must be matched by a pop before the next
        // section, or later keys would nest inside the wrong table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("network");
        // The default "server-1" is repeated as the fallback in serverName(), so a change to one
        // should be made to both.
        SERVER_NAME = b.comment("This server's name as the Velocity proxy knows it (velocity.toml [servers]). Used to tell cross-server teleports apart.")
                .define("serverName", "server-1");
        LANDING_SECONDS = b.comment("How long a cross-server landing waits for its player to arrive before it is forgotten.")
                .defineInRange("landingSeconds", 120, 10, 3600);
        SWITCH_GAP_SECONDS = b.comment(
                        "Seconds after a player has logged in and their client is in the world before they may be moved to another server",
                        "(B5, B38: a proxy switch while the client is still loading kicks it, \"Can't serialize unregistered packet\"). 0 turns the wait off.")
                .defineInRange("switchGapSeconds", 3, 0, 60);
        PLACE_GAP_SECONDS = b.comment(
                        "B38: the same wait for a move the server makes on its own right after a login (a player without access sent to the lobby,",
                        "a new player sent to the network spawn), which comes at every such login. The longer of this and switchGapSeconds applies.")
                .defineInRange("placeGapSeconds", 10, 0, 60);
        DEPARTURE_HOLD_TICKS = b.comment(
                        "B21: ticks a player is held still, with their movement keys off, before every move to another server. A client",
                        "still walking when the proxy switch starts can be kicked (\"Can't serialize unregistered packet\"). 20 ticks = 1 s; 0 turns it off.")
                .defineInRange("departureHoldTicks", 20, 0, 100);
        SERVER_ALIASES = b.comment("BSP-Core names servers by its storage.serverId. When that differs from the proxy name, map it here as \"bspCoreId=proxyName\".")
                .defineListAllowEmpty("serverAliases", List.of(), o -> o instanceof String);
        SUPPRESS_JOIN_LEAVE = b.comment("Hide this server's own \"X joined the game\" and \"X left the game\" lines for every login and logout. Turn on behind a proxy that announces network joins and leaves itself (BSP-Velocity Additions), so a server switch does not print a leave on one server and a join on the other. Off: vanilla behaviour.")
                .define("suppressJoinLeaveMessages", false);
        b.pop();

        b.push("teleport");
        WARMUP_SECONDS = b.comment("Seconds a player must wait, standing still, before a teleport happens. 0 for none.")
                .defineInRange("warmupSeconds", 5, 0, 120);
        COOLDOWN_SECONDS = b.comment("Seconds between two teleports by the same player. 0 for none.")
                .defineInRange("cooldownSeconds", 60, 0, 86400);
        CANCEL_ON_DAMAGE = b.comment("Cancel the warm-up when the player is hurt.")
                .define("cancelOnDamage", true);
        CANCEL_ON_MOVE = b.comment("Cancel the warm-up when the player moves more than a block.")
                .define("cancelOnMove", true);
        INVULNERABLE_SECONDS = b.comment("Seconds a player cannot be hurt after arriving. 0 for none.")
                .defineInRange("invulnerableSeconds", 0, 0, 60);
        SKIP_COOLDOWN_COINS = b.comment("Shatter Coin value (in Copper) a player may pay with /tpnow to skip a cooldown. 0 turns it off.")
                .defineInRange("skipCooldownCoins", 0, 0, 1_000_000);
        b.pop();

        b.push("storage");
        STORAGE_MODE = b.comment(
                        "\"local\" keeps homes and warps in this server's world save. \"mysql\" shares them across the network and is needed for cross-server teleports.",
                        "The database and Redis addresses and passwords are in config/bsp_teleport-network.toml, which is never sent to players.")
                .define("mode", "local");
        // Old connection keys, kept so a value set here can be moved to the network config.
        final String moved = "Moved to config/bsp_teleport-network.toml. Leave as it is: a value set here is copied there at the next start and cleared here.";
        OLD_STORAGE_HOST = b.comment(moved).define("host", "localhost");
        OLD_STORAGE_PORT = b.comment(moved).defineInRange("port", 3306, 1, 65535);
        OLD_STORAGE_DATABASE = b.comment(moved).define("database", "bsp");
        OLD_STORAGE_USER = b.comment(moved).define("user", "bsp");
        OLD_STORAGE_PASSWORD = b.comment(moved).define("password", "");
        OLD_STORAGE_TABLE_PREFIX = b.comment(moved).define("tablePrefix", "bsptp_");
        OLD_STORAGE_SSL = b.comment(moved).define("ssl", false);
        b.pop();

        b.push("redis");
        // Read only through redis(), which also requires mysql(); enabled with mode "local" still
        // gives false.
        REDIS_ENABLED = b.comment("Whether to use Redis for live messages between servers (teleport requests, player lists, random teleports). Needs storage.mode = mysql.")
                .define("enabled", false);
        OLD_REDIS_HOST = b.comment(moved).define("host", "localhost");
        OLD_REDIS_PORT = b.comment(moved).defineInRange("port", 6379, 1, 65535);
        OLD_REDIS_PASSWORD = b.comment(moved).define("password", "");
        OLD_REDIS_SSL = b.comment(moved).define("ssl", false);
        // Accepts only database numbers 0 to 15.
        OLD_REDIS_DB = b.comment(moved).defineInRange("database", 0, 0, 15);
        REDIS_CLUSTER = b.comment("Name shared by every server that should talk to each other. Change it to run two separate networks on one Redis.")
                .define("cluster", "main");
        b.pop();

        b.push("raid");
        // Both raid distances accept 0 to 10,000 blocks, with defaults of 150 for homes and 200
        // for /rtp.
        RAID_HOME_DISTANCE = b.comment("While a player's totem is being stolen, no home, warp, /back or request may land them within this many blocks of it. Recall (a totem upgrade) is the way back in.")
                .defineInRange("homeDistance", 150, 0, 10_000);
        RAID_RANDOM_DISTANCE = b.comment("While a player's totem is being stolen, /rtp will not land them within this many blocks of it.")
                .defineInRange("randomDistance", 200, 0, 10_000);
        b.pop();

        b.push("sounds");
        SOUNDS = b.comment("Play sounds for the warm-up countdown, arrival, a cancelled teleport and a received request.")
                .define("enabled", true);
        b.pop();

        b.push("spawn");
        GLOBAL_SPAWN_WARP = b.comment(
                        "Name of the network spawn warp (/bsptp setnetworkspawn): where /spawn goes on every server and where new players start.",
                        "When empty, the warp named 'spawn' is. A server's own /setspawn point is used by /spawn only while that warp does not exist.")
                .define("globalWarp", "spawn");
        b.pop();

        b.push("homes");
        HOME_SLOTS = b.comment("Homes every player may set before totem upgrades add more.")
                .defineInRange("slots", 3, 0, 100);
        b.pop();

        b.push("randomTeleport");
        RTP_ENABLED = b.comment("Whether /rtp works on this server.").define("enabled", true);
        RTP_MIN_RADIUS = b.comment("Nearest distance from the world spawn a random teleport may land.")
                .defineInRange("minRadius", 500, 0, 1_000_000);
        // Its lower bound is 1, while minRadius may be 0, so a range from 0 to 1 is the smallest
        // the spec allows.
        RTP_MAX_RADIUS = b.comment("Farthest distance from the world spawn a random teleport may land.")
                .defineInRange("maxRadius", 5000, 1, 1_000_000);
        RTP_USE_BORDER = b.comment(
                        "Use the whole world border as the range: Region Guard's border, or the vanilla world border when it has been set.",
                        "maxRadius is then ignored and minRadius still keeps players away from spawn. Without either border, maxRadius applies.",
                        "Either way a random teleport never lands outside the border or within 16 blocks of its edge.")
                .define("useBorder", false);
        RTP_TRIES = b.comment("Spots tried before giving up.").defineInRange("tries", 20, 1, 200);
        // The defaults -64 and 320 give a 384-block span; both ends accept -2048 to 2048.
        RTP_MIN_Y = b.comment("Lowest Y a random teleport may land at.").defineInRange("minY", -64, -2048, 2048);
        RTP_MAX_Y = b.comment("Highest Y a random teleport may land at. In worlds with a ceiling (the Nether) the search starts from here and goes down.")
                .defineInRange("maxY", 320, -2048, 2048);
        RTP_WORLDS = b.comment("Worlds where /rtp is allowed, as dimension ids. The first one is used for players arriving from other servers.")
                .defineListAllowEmpty("worlds", List.of("minecraft:overworld"), o -> o instanceof String);
        RTP_UNSAFE_BLOCKS = b.comment("Blocks a random teleport will not land on, as block ids.")
                .defineListAllowEmpty("unsafeBlocks", List.of(
                        "minecraft:lava", "minecraft:fire", "minecraft:soul_fire", "minecraft:magma_block",
                        "minecraft:cactus", "minecraft:campfire", "minecraft:soul_campfire",
                        "minecraft:powder_snow", "minecraft:pointed_dripstone", "minecraft:sweet_berry_bush",
                        "minecraft:wither_rose", "minecraft:bedrock"), o -> o instanceof String);
        b.pop();

        b.push("back");
        BACK_RESTRICTED_WORLDS = b.comment("Worlds /back will not return a player to, as dimension ids. Leaving one of these does not save a /back position.")
                .defineListAllowEmpty("restrictedWorlds", List.of(), o -> o instanceof String);
        b.pop();

        b.push("requests");
        // Requests last 5 to 600 seconds, 60 by default.
        REQUEST_SECONDS = b.comment("Seconds a teleport request stays open.").defineInRange("expirySeconds", 60, 5, 600);
        b.pop();

        b.push("portals");
        PORTAL_MAX_SIZE = b.comment("Most blocks a portal frame may be across or tall.")
                .defineInRange("maxSize", 24, 3, 64);
        PORTAL_MAX_OPENING = b.comment("Most cells a portal's opening may have.")
                .defineInRange("maxOpening", 300, 1, 4096);
        PORTAL_MAX_DESTINATIONS = b.comment("Most destinations one portal may list (D94); more than one asks the player which.")
                .defineInRange("maxDestinations", 8, 1, 32);
        PORTAL_TIME_ZONE = b.comment("Time zone for portals on a real-time clock, for example Europe/London. Empty means this machine's zone.")
                .define("timeZone", "");
        b.pop();

        b.push("access");
        ACCESS_ENABLED = b.comment("The server access system (main server, rented and full access through Access Tokens). Off: no checks, no HUD, no board. On a network sharing the database, any restricted server turns it on here too; to turn it off for the network, un-restrict every server on the panel's NETWORK tab.")
                .define("enabled", false);
        ACCESS_REFUSE_AT_LOGIN = b.comment(
                        "B39: a player without access to this server is refused while still logging in, so the proxy sends them on with no",
                        "server switch (BSP-Velocity Additions sends a refused first join to spawn). Needs LuckPerms' Forge edition to tell admins apart",
                        "before the login; without it, or when a check cannot finish in time, the player is let in and sent off after the login as before.",
                        "Off by default: behind Ambassador the refusal arrives after the Forge handshake has started, so the proxy drops the player",
                        "(\"Connection reset\") instead of sending them on. Off, they are let in and moved off once their world has loaded (B38).")
                .define("refuseAtLogin", false);
        ACCESS_LOBBY = b.comment("The network's main spawn server, where a player without access is sent. Empty: the server of the global spawn warp, else the server they came from.")
                .define("lobbyServer", "");
        ACCESS_RENT_HOURS = b.comment("Rent length in hours a token grants when its assignment gives none.")
                .defineInRange("rentHours", 168, 1, 8760);
        b.pop();

        // The MAP tab: which servers it leaves out and which comes first.
        b.push("map");
        MAP_HIDDEN_SERVERS = b.comment(
                        "Servers the band's MAP tab leaves out, by their proxy names (for example a staff-only server). A server whose world",
                        "border is linked to another stays on the grid of linked worlds anyway.")
                .defineListAllowEmpty("hiddenServers", List.of(), o -> o instanceof String);
        MAP_FIRST_SERVER = b.comment("The server drawn top left on the MAP tab's grid of linked worlds. Empty: the first by name.")
                .define("firstServer", "");
        b.pop();

        // Called after the last pop, once every field above has been defined on the builder.
        SPEC = b.build();
    }

    private TeleportConfig() {
    }

    // The config value, or the fallback while the config is not loaded.
    public static <T> T getOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // Only IllegalStateException and NullPointerException are turned into the fallback; any
        // other exception from get() still reaches the caller.
        try {
            return value.get();
        } catch (IllegalStateException | NullPointerException e) {
            return fallback;
        }
    }

    public static String serverName() {
        // Falls back to the same name the spec uses as its default.
        return getOr(SERVER_NAME, "server-1");
    }

    /**
     * The server's Forge TOML config. Null before the config loads and again
     * once it unloads.
     */
    @Nullable
    private static volatile CommentedConfig forgeFile;

    /**
     * @return the server's Forge TOML config, for tests.
     */
    @Nullable
    public static CommentedConfig forgeFileForTest() {
        return forgeFile;
    }

    /**
     * Keeps track of this mod's server config file as it loads, reloads and
     * unloads; events for other specs are ignored.
     */
    public static void onConfigEvent(ModConfigEvent event) {
        // Compared by identity, which works because SPEC is built once and never replaced.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        // Loading and reloading events both store the current data; only an unloading event clears
        // it to null.
        forgeFile = event instanceof ModConfigEvent.Unloading
                ? null : event.getConfig().getConfigData();
    }

    /**
     * Reads the server config file again, from the loaded Forge config when
     * there is one, else from {@code serverconfig/bsp_teleport-server.toml}
     * in the world save, then moves old connection values to the network config.
     */
    public static void reload(MinecraftServer server) {
        // Read once into a local, so an unload between the check and the use cannot swap the value
        // out from under this method.
        CommentedConfig forge = forgeFile;
        // Only file-backed data can be re-read from disk; null or any other kind of config falls
        // through to opening the TOML directly.
        if (forge instanceof CommentedFileConfig own) {
            // Loads before setConfig so the spec is bound to fresh values, and moves old values
            // after, so the move reads what was just loaded.
            own.load();
            SPEC.setConfig(own);
            NetworkConfig.moveFromServerConfig();
            return;
        }
        // Builds the path from the directory server.m_129843_ returns for LevelResource.f_78182_,
        // then serverconfig/bsp_teleport-server.toml under it.
        Path path = server.m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig").resolve("bsp_teleport-server.toml");
        // A new file object is built on each call and never stored in forgeFile; autosave writes
        // changes back, and REPLACE rewrites the whole file on save.
        var file = CommentedFileConfig.builder(path)
                .sync().autosave().writingMode(WritingMode.REPLACE).build();
        file.load();
        SPEC.setConfig(file);
        NetworkConfig.moveFromServerConfig();
    }

    /**
     * True when this is a client running its own integrated server.
     */
    public static boolean singlePlayer() {
        Dist dist = FMLEnvironment.dist;
        // The dist null check guards reads before FML has set it; a dedicated server's dist is not
        // the client, so it is never singleplayer.
        return dist != null && dist.isClient()
                && ServerLifecycleHooks.getCurrentServer() != null;
    }

    /**
     * Whether this server shares homes and warps with the rest of the network.
     * False in singleplayer whatever the config says.
     */
    public static boolean mysql() {
        // singlePlayer() is checked first, so singleplayer short-circuits to false; on a dedicated
        // server a mode of "MySQL" also gives true.
        return !singlePlayer() && "mysql".equalsIgnoreCase(getOr(STORAGE_MODE, "local"));
    }

    /**
     * Whether live messages between servers run through Redis. Needs storage.mode
     * "mysql", the same gate as the shared database.
     */
    public static boolean redis() {
        // Example: storage mode "local" with Redis enabled gives false, because mysql() is checked
        // first.
        return mysql() && getOr(REDIS_ENABLED, false);
    }
}
