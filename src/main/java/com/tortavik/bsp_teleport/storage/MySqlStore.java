/*
 * Stores the teleport plugin's players, homes, warps, portals, access grants, token assignments,
 * restricted servers, spawns, pending landings and season-reset records in MySQL or MariaDB tables
 * whose names share one configurable prefix. A single JDBC connection is held in a field and
 * opened lazily; every query method gets it through conn(), which reopens it when it is missing or
 * closed, or when it fails a validity check after 30 s idle. init() has to run before the load and
 * save methods because it creates the tables and adds later columns. Most writes are upserts on
 * the table's primary key, while seasonReset and forgetPlayer group several statements into one
 * transaction and then restore the previous auto-commit mode. Positions, destinations and prices
 * are kept as serialized strings and parsed back on load.
 */
package com.tortavik.bsp_teleport.storage;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.portal.PortalDestination;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * MySQL/MariaDB 数据层，表名带 {@code tablePrefix}。
 *
 * <p>{@link #DRIVERS} 按顺序试各家驱动，装哪家用哪家。</p>
 */
final class MySqlStore implements AutoCloseable {

    /**
     * Connection settings are fixed at construction. open() builds the JDBC URL from host, port,
     * database and ssl, and passes user and password as connection properties rather than in the
     * URL.
     */
    private final String host;
    private final String database;
    private final String user;
    private final String password;
    /**
     * Checked in the constructor to contain only letters, digits and underscores, because t()
     * splices it into the SQL text inside backquotes instead of binding it as a parameter.
     */
    private final String prefix;
    private final int port;
    private final boolean ssl;

    /**
     * Null until the first conn() call and again after close(). conn() replaces it whenever it is
     * found closed or invalid, so callers must not keep their own reference across calls.
     */
    @Nullable
    private Connection connection;

    MySqlStore(final String host, final int port, final String database, final String user,
               final String password, final String prefix, final boolean ssl) {
        // The prefix ends up in every statement, so anything outside [A-Za-z0-9_] is refused
        // before a store exists. For example "bt_" passes and yields `bt_users`, while "bt-" or
        // "bt`" is rejected.
        if (!prefix.matches("[A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("database.tablePrefix may only contain letters, digits and underscores");
        }
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
        this.prefix = prefix;
        this.ssl = ssl;
    }

    /**
     * Human-readable target for log lines. The password is left out, and the trailing * stands for
     * the table prefix, e.g. "bt@db:3306/mc (tables bt_*)".
     */
    String describe() {
        return user + "@" + host + ":" + port + "/" + database + " (tables " + prefix + "*)";
    }

    /**
     * Adds the prefix and wraps the result in backquotes, e.g. t("homes") with prefix "bt_" gives
     * `bt_homes`. Every statement in this class gets its table names from here.
     */
    private String t(final String table) {
        return "`" + prefix + table + "`";
    }

    // --- 连接 -------------------------------------------------------------

    /**
     * 按顺序试各家 MySQL/MariaDB 驱动：驱动类名和对应的 URL 前缀。
     *
     * <p>第二项（打包进 bsp_core 的 Connector/J）不按类名加载，而是从
     * {@link BspCore#jdbcDriver()} 取得。</p>
     */
    static final String[][] DRIVERS = {
        {"com.mysql.cj.jdbc.Driver",                                 "jdbc:mysql://"},
        {"com.tortavik.bsp_core.shaded.mysql.cj.jdbc.Driver",        "jdbc:mysql://"},
        {"org.mariadb.jdbc.Driver",                                  "jdbc:mariadb://"},
    };

    /**
     * Tries each DRIVERS entry in order and returns the first live connection. A driver that
     * cannot be loaded is skipped silently, and so is a driver that returns null for the URL. A
     * SQLException from connecting is remembered while later entries are tried.
     */
    private Connection open() throws SQLException {
        final Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        // Holds the most recent connect failure. It stays null when no driver got as far as
        // connecting, and in that case the generic "no driver" exception is thrown at the end.
        SQLException last = null;
        for (final String[] d : DRIVERS) {
            java.sql.Driver driver = null;
            // For the bundled entry the instance comes from BspCore. If that call yields null, the
            // block below falls back to loading the class by name like the other entries.
            if (d[0].equals("com.tortavik.bsp_core.shaded.mysql.cj.jdbc.Driver")) {
                driver = BspCore.jdbcDriver();
            }
            try {
                if (driver == null) {
                    // The driver is instantiated directly and asked to connect, so it does not
                    // have to be registered with DriverManager.
                    driver = (java.sql.Driver) Class.forName(d[0]).getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException | LinkageError notInstalled) {
                continue;   // 这家驱动没装
            }
            final String url = d[1] + host + ":" + port + "/" + database
                + "?useSSL=" + ssl + "&allowPublicKeyRetrieval=true&characterEncoding=utf8"
                + "&connectTimeout=5000&socketTimeout=15000";
            try {
                final Connection c = driver.connect(url, props);
                if (c == null) {
                    continue;   // 这家的驱动不认这种 URL
                }
                return c;
            } catch (final SQLException e) {
                // Remember the error and go on, because a later entry may still produce a
                // connection.
                last = e;
            }
        }
        // Rethrows the last connect error if one occurred. The generic message is used only when
        // every driver was missing or declined the URL.
        throw last != null ? last : new SQLException("No MySQL or MariaDB JDBC driver is available to BSP-Teleport");
    }

    /**
     * Returns the shared connection and reopens it on demand. Because each query method calls this
     * first, a dropped connection is recovered on the next statement rather than at the moment it
     * breaks.
     */
    private Connection conn() throws SQLException {
        final long now = System.currentTimeMillis();
        // 连接没了或已关闭就重连；闲置超过 30 秒才用 isValid 检查，免得每条语句都 PING 一次
        if (connection == null || connection.isClosed()
                || (now - lastUsedMs > 30_000L && !connection.isValid(2))) {
            // close() runs first so a stale connection that is not null is released before the
            // field is replaced. If open() then throws, the field stays null and the next call
            // tries again.
            close();
            connection = open();
        }
        // The time is stamped on every use, so a run of statements less than 30 s apart skips the
        // isValid round trip. For example, calls at 0 s and 20 s skip the check, and a call 31 s
        // after the previous one performs it.
        lastUsedMs = now;
        return connection;
    }

    /**
     * Wall-clock time of the last conn() call. It starts at 0, but the first call finds the
     * connection null and opens without reaching the idle check.
     */
    private long lastUsedMs;

    /** DB 侧的"现在"——落库现场的量用它。 */
    private static final String DB_NOW_MS = "FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)";

    @Override
    public void close() {
        // Safe to call repeatedly. Errors while closing are swallowed and the field is nulled
        // either way, so the next conn() opens a fresh connection.
        if (connection != null) {
            try {
                connection.close();
            } catch (final SQLException ignored) {
            }
            connection = null;
        }
    }

    // --- 建表 -------------------------------------------------------------

    void init() throws SQLException {
        // Creates each table if it is absent, then adds columns that came after a table's first
        // version. This lets it run at every start against an empty schema or an older one.
        try (Statement s = conn().createStatement()) {
            // One row per player UUID. back and offline hold serialized positions and may be NULL;
            // cooldown_until and updated_ms are epoch milliseconds.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("users") + " ("
                + "uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + "name VARCHAR(16) NOT NULL DEFAULT '',"
                + "cooldown_until BIGINT NOT NULL DEFAULT 0,"
                + "back VARCHAR(255) NULL,"
                + "offline VARCHAR(255) NULL,"
                + "ignoring BOOLEAN NOT NULL DEFAULT FALSE,"
                + "last_server VARCHAR(64) NOT NULL DEFAULT '',"
                + "updated_ms BIGINT NOT NULL DEFAULT 0,"
                + "INDEX (name)"
                + ")");

            // Keyed by (owner, name), so saving a home under an existing name for the same owner
            // updates that row. The public index serves loadPublicHomes.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("homes") + " ("
                + "owner CHAR(36) NOT NULL,"
                + "name VARCHAR(16) NOT NULL,"
                + "position VARCHAR(255) NOT NULL,"
                + "created_ms BIGINT NOT NULL,"
                + "description VARCHAR(255) NOT NULL DEFAULT '',"
                + "public BOOLEAN NOT NULL DEFAULT FALSE,"
                + "icon VARCHAR(96) NOT NULL DEFAULT '',"
                + "PRIMARY KEY (owner, name),"
                + "INDEX (public)"
                + ")");

            // Warps are keyed by name alone, so warp names are unique across all servers sharing
            // these tables.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("warps") + " ("
                + "name VARCHAR(16) NOT NULL PRIMARY KEY,"
                + "position VARCHAR(255) NOT NULL,"
                + "cost INT NOT NULL DEFAULT 0,"
                + "restricted BOOLEAN NOT NULL DEFAULT FALSE,"
                + "icon VARCHAR(96) NOT NULL DEFAULT '',"
                + "portal BOOLEAN NOT NULL DEFAULT FALSE,"
                + "rules VARCHAR(1024) NOT NULL DEFAULT ''"
                + ")");
            // The CREATE above already has portal and rules; these statements bring tables made by
            // an older CREATE up to date. cost_pieces exists only through this path, and loadWarps
            // and saveWarp depend on it.
            addColumn(s, "warps", "portal", "BOOLEAN NOT NULL DEFAULT FALSE");
            addColumn(s, "warps", "rules", "VARCHAR(1024) NOT NULL DEFAULT ''");
            addColumn(s, "warps", "cost_pieces", "BOOLEAN NOT NULL DEFAULT FALSE");

            // 传送门按 server 建索引，每台子服各有自己的一片
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("portals") + " ("
                + "id VARCHAR(190) NOT NULL PRIMARY KEY,"
                + "server VARCHAR(64) NOT NULL,"
                + "world VARCHAR(128) NOT NULL,"
                + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL,"
                + "name VARCHAR(32) NOT NULL DEFAULT '',"
                + "destination VARCHAR(512) NOT NULL DEFAULT '',"
                + "arrive_only BOOLEAN NOT NULL DEFAULT FALSE,"
                + "exit_to VARCHAR(512) NOT NULL DEFAULT '',"
                + "frame_ok BOOLEAN NOT NULL DEFAULT FALSE,"
                + "colour VARCHAR(16) NOT NULL DEFAULT '',"
                + "status VARCHAR(24) NOT NULL DEFAULT '',"
                + "doors VARCHAR(16) NOT NULL DEFAULT '',"
                + "created_ms BIGINT NOT NULL DEFAULT 0,"
                + "INDEX (server)"
                + ")");
            // doors is also in the CREATE. destinations and warmup are added only here, and
            // loadPortals and savePortal read and write both.
            addColumn(s, "portals", "doors", "VARCHAR(16) NOT NULL DEFAULT ''");
            addColumn(s, "portals", "destinations", "VARCHAR(4096) NOT NULL DEFAULT ''");
            addColumn(s, "portals", "warmup", "INT NOT NULL DEFAULT 0");

            // One grant per (player, kind, target). The secondary index matches loadAccessCounts,
            // which filters by kind and groups by target and tier.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("access_grants") + " ("
                + "uuid CHAR(36) NOT NULL,"
                + "kind VARCHAR(16) NOT NULL,"
                + "target VARCHAR(128) NOT NULL,"
                + "tier VARCHAR(8) NOT NULL,"
                + "expires_ms BIGINT NOT NULL DEFAULT 0,"
                + "granted_ms BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (uuid, kind, target),"
                + "INDEX (kind, target, tier)"
                + ")");

            // The token number is the key. rent_hours defaults to 168, one week. prices is added
            // afterwards so older tables get it too.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("access_tokens") + " ("
                + "token INT NOT NULL PRIMARY KEY,"
                + "kind VARCHAR(16) NOT NULL,"
                + "target VARCHAR(128) NOT NULL,"
                + "rent_hours INT NOT NULL DEFAULT 168,"
                + "hint VARCHAR(255) NOT NULL DEFAULT ''"
                + ")");
            addColumn(s, "access_tokens", "prices", "VARCHAR(64) NOT NULL DEFAULT ''");

            // 带锁的子服名单
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("access_servers") + " ("
                + "server VARCHAR(64) NOT NULL PRIMARY KEY"
                + ")");

            // 每台子服一个出生点
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("spawns") + " ("
                + "server VARCHAR(64) NOT NULL PRIMARY KEY,"
                + "position VARCHAR(255) NOT NULL"
                + ")");

            // 待传送落点。uuid 主键：同一个人的新落点直接覆盖旧的
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("pending") + " ("
                + "uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + "destination VARCHAR(512) NOT NULL,"
                + "created_ms BIGINT NOT NULL"
                + ")");

            // 已收的赛季：同一个 ended_season 只收一次
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("season_resets") + " ("
                + "ended_season INT NOT NULL PRIMARY KEY,"
                + "cutoff_ms BIGINT NOT NULL,"
                + "server VARCHAR(64) NOT NULL DEFAULT '',"
                + "done_ms BIGINT NOT NULL"
                + ")");
        }
    }

    /** 追补列：先试带 IF NOT EXISTS 的（MariaDB），不支持就裸加，列已在则安静放过。 */
    private void addColumn(final Statement s, final String table, final String column,
                           final String definition) {
        // ADD COLUMN IF NOT EXISTS is MariaDB syntax; on MySQL it fails and the plain form runs
        // instead, which in turn fails when the column is already there. Any error from the second
        // attempt is swallowed as well, so a column that could not be added shows up only when a
        // later query names it.
        try {
            s.executeUpdate("ALTER TABLE " + t(table) + " ADD COLUMN IF NOT EXISTS " + column + " " + definition);
        } catch (final SQLException e) {
            try {
                s.executeUpdate("ALTER TABLE " + t(table) + " ADD COLUMN " + column + " " + definition);
            } catch (final SQLException ignored) {
                // 多为"列已存在"——追补本就幂等
            }
        }
    }

    // --- 数据行 -----------------------------------------------------------

    /** users 表的一行；back/offline 为空时是 {@code null}。 */
    record UserRow(UUID uuid, String name, long cooldownUntil, @Nullable Position back,
                   @Nullable Position offline, boolean ignoring) {
    }

    /**
     * Returns the row for this UUID, or null when the player has never been written. readUser
     * turns blank back and offline values into null positions.
     */
    @Nullable
    UserRow loadUser(final java.util.UUID uuid) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT uuid, name, cooldown_until, back, offline, ignoring FROM " + t("users") + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readUser(rs) : null;
            }
        }
    }

    @Nullable
    UserRow findUser(final String name) throws SQLException {
        // Matches the name case-insensitively. When several UUIDs have carried that name, the most
        // recently updated row wins: rows named Steve with updated_ms 100 and 200 return the one
        // at 200.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT uuid, name, cooldown_until, back, offline, ignoring FROM " + t("users")
                + " WHERE LOWER(name) = LOWER(?) ORDER BY updated_ms DESC LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readUser(rs) : null;
            }
        }
    }

    /**
     * Reads columns by position, so the SELECT lists in loadUser and findUser must keep the order
     * uuid, name, cooldown_until, back, offline, ignoring. Both NULL and empty strings in back or
     * offline become null, so Position.parse never receives them.
     */
    private static UserRow readUser(final ResultSet rs) throws SQLException {
        Position back = null;
        Position offline = null;
        final String b = rs.getString(4);
        if (b != null && !b.isEmpty()) {
            back = Position.parse(b);
        }
        final String o = rs.getString(5);
        if (o != null && !o.isEmpty()) {
            offline = Position.parse(o);
        }
        return new UserRow(java.util.UUID.fromString(rs.getString(1)), rs.getString(2),
            rs.getLong(3), back, offline, rs.getBoolean(6));
    }

    /**
     * An upsert that touches only offline and updated_ms. For a UUID with no row yet, the other
     * columns take their table defaults, e.g. an empty name and cooldown_until 0.
     */
    void saveOffline(final java.util.UUID uuid, final Position offline) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("users") + " (uuid, offline, updated_ms) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE offline = VALUES(offline), updated_ms = VALUES(updated_ms)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, offline.serialize());
            // updated_ms comes from this JVM's clock. forgetPlayer's cutoff and clearOffline's
            // writtenMs are compared against it.
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Same single-column upsert pattern as saveOffline. It also refreshes updated_ms, which counts
     * as a later write for clearOffline.
     */
    void saveIgnoring(final java.util.UUID uuid, final boolean ignoring) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("users") + " (uuid, ignoring, updated_ms) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE ignoring = VALUES(ignoring), updated_ms = VALUES(updated_ms)")) {
            ps.setString(1, uuid.toString());
            ps.setBoolean(2, ignoring);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Records the player's current name and server and refreshes updated_ms. Outside forgetPlayer,
     * this is the only write here that sets the name findUser searches on.
     */
    void touchUser(final java.util.UUID uuid, final String name, final String server) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("users") + " (uuid, name, last_server, updated_ms) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE name = VALUES(name), last_server = VALUES(last_server), updated_ms = VALUES(updated_ms)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, server);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * until is stored exactly as given. seasonReset, and forgetPlayer with fresh set, reset it to
     * 0.
     */
    void saveCooldown(final java.util.UUID uuid, final long until) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("users") + " (uuid, cooldown_until, updated_ms) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE cooldown_until = VALUES(cooldown_until), updated_ms = VALUES(updated_ms)")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, until);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Replaces the stored back position. Only seasonReset and forgetPlayer with fresh set it back
     * to NULL.
     */
    void saveBack(final java.util.UUID uuid, final Position back) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("users") + " (uuid, back, updated_ms) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE back = VALUES(back), updated_ms = VALUES(updated_ms)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, back.serialize());
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    // --- 家 ---------------------------------------------------------------

    List<Home> loadHomes(final java.util.UUID owner) throws SQLException {
        final List<Home> homes = new ArrayList<>();
        // Homes come back oldest first, with the name breaking ties when two share created_ms.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT name, position, created_ms, description, public, icon FROM " + t("homes")
                + " WHERE owner = ? ORDER BY created_ms, name")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    homes.add(new Home(rs.getString(1), Position.parse(rs.getString(2)),
                        rs.getLong(3), rs.getString(4), rs.getBoolean(5), rs.getString(6)));
                }
            }
        }
        return homes;
    }

    /** 全群公开的家，附带主人名（查不到时为 "?"）。 */
    List<PublicHome> loadPublicHomes() throws SQLException {
        final List<PublicHome> homes = new ArrayList<>();
        // The LEFT JOIN keeps public homes whose owner has no users row; their owner name is NULL
        // and becomes "?" below. Ascending ORDER BY u.name puts those NULL names first in MySQL
        // and MariaDB.
        try (Statement s = conn().createStatement();
             ResultSet rs = s.executeQuery("SELECT h.owner, u.name, h.name, h.position, h.created_ms, "
                 + "h.description, h.icon FROM " + t("homes") + " h LEFT JOIN " + t("users")
                 + " u ON u.uuid = h.owner WHERE h.public = TRUE ORDER BY u.name, h.name")) {
            while (rs.next()) {
                final String ownerName = rs.getString(2);
                // isPublic is passed as true because the WHERE clause returns only public homes.
                homes.add(new PublicHome(java.util.UUID.fromString(rs.getString(1)),
                    ownerName == null ? "?" : ownerName,
                    new Home(rs.getString(3), Position.parse(rs.getString(4)), rs.getLong(5),
                        rs.getString(6), true, rs.getString(7))));
            }
        }
        return homes;
    }

    record PublicHome(java.util.UUID owner, String ownerName, Home home) {
    }

    /**
     * For an existing (owner, name), the position, description, public flag and icon are replaced
     * but created_ms is kept. A re-saved home therefore keeps its original age, both for the
     * loadHomes order and for the seasonReset and forgetPlayer cutoffs.
     */
    void saveHome(final java.util.UUID owner, final Home home) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("homes") + " (owner, name, position, created_ms, description, public, icon) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE position = VALUES(position), description = VALUES(description), "
                + "public = VALUES(public), icon = VALUES(icon)")) {
            ps.setString(1, owner.toString());
            ps.setString(2, home.name());
            ps.setString(3, home.position().serialize());
            ps.setLong(4, home.createdAt());
            ps.setString(5, home.description());
            ps.setBoolean(6, home.isPublic());
            ps.setString(7, home.icon());
            ps.executeUpdate();
        }
    }

    /**
     * Deleting a name that does not exist affects no rows and raises no error.
     */
    void deleteHome(final java.util.UUID owner, final String name) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
            "DELETE FROM " + t("homes") + " WHERE owner = ? AND name = ?")) {
            ps.setString(1, owner.toString());
            ps.setString(2, name);
            ps.executeUpdate();
        }
    }

    // --- 赛季重置 -----------------------------------------------------------

    /**
     * 赛季归零：先登记 {@code endedSeason}，已有登记则回滚并返回 {@code null}；否则删掉
     * {@code cutoffMs} 之前的家、访问权限和待传送落点，并清空所有人的冷却、back 和 offline。
     *
     * <p>返回各表改动的行数（home/grant/pending/users）。失败整段回滚。</p>
     */
    @Nullable
    int[] seasonReset(final int endedSeason, final long cutoffMs, final String server) throws SQLException {
        // Runs on the shared connection with auto-commit turned off. The previous mode is saved so
        // the finally block can restore it for the other methods.
        final Connection c = conn();
        final boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // 登记是闸门：主键已存在说明这个赛季已经收过，回滚停手
            try (PreparedStatement ps = c.prepareStatement(
                "INSERT IGNORE INTO " + t("season_resets")
                    + " (ended_season, cutoff_ms, server, done_ms) VALUES (?, ?, ?, ?)")) {
                ps.setInt(1, endedSeason);
                ps.setLong(2, cutoffMs);
                ps.setString(3, server);
                ps.setLong(4, System.currentTimeMillis());
                // INSERT IGNORE reports 0 rows when ended_season is already registered. A second
                // call for the same season therefore rolls back and returns null, so resetting
                // season 4 twice deletes data only once.
                if (ps.executeUpdate() == 0) {
                    c.rollback();
                    return null;
                }
            }
            // Slots 0-2 hold the delete counts for homes, access_grants and pending, in the order
            // of the array below; slot 3 holds the users update count.
            final int[] n = new int[4];
            final String[] deletes = {
                "DELETE FROM " + t("homes") + " WHERE created_ms < ?",
                "DELETE FROM " + t("access_grants") + " WHERE granted_ms < ?",
                "DELETE FROM " + t("pending") + " WHERE created_ms < ?",
            };
            for (int k = 0; k < deletes.length; k++) {
                try (PreparedStatement ps = c.prepareStatement(deletes[k])) {
                    ps.setLong(1, cutoffMs);
                    n[k] = ps.executeUpdate();
                }
            }
            // The users update has no cutoff condition, so every player's cooldown, back and
            // offline are cleared. The WHERE clause only keeps rows that were already clear out of
            // the count.
            try (Statement s = c.createStatement()) {
                // 冷却和持久落点一律清
                n[3] = s.executeUpdate("UPDATE " + t("users")
                    + " SET cooldown_until = 0, back = NULL, offline = NULL"
                    + " WHERE cooldown_until <> 0 OR back IS NOT NULL OR offline IS NOT NULL");
            }
            c.commit();
            return n;
        } catch (final SQLException e) {
            // Undoes the partial work, including the season_resets row, so the same season can be
            // retried. A rollback failure is ignored so that the original error is the one
            // rethrown.
            try {
                c.rollback();
            } catch (final SQLException ignored) {
            }
            throw e;
        } finally {
            try {
                // Restores the connection's earlier auto-commit mode on success, on the early null
                // return and on failure alike.
                c.setAutoCommit(auto);
            } catch (final SQLException ignored) {
            }
        }
    }

    /**
     * 删掉一个玩家在 {@code cutoffMs} 之前写下的 users/homes/access_grants/pending 行；
     * {@code rejoinName} 非空时在同一事务里补回他的 users 行。失败整段回滚。
     */
    void forgetPlayer(final java.util.UUID uuid, final long cutoffMs, @Nullable final String rejoinName,
                      final String server, final boolean fresh) throws SQLException {
        // Uses the same transaction pattern as seasonReset: auto-commit off, commit at the end,
        // rollback and rethrow on error, and the old mode restored in finally.
        final Connection c = conn();
        final boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // Each table loses this player's rows only if they were written before cutoffMs, so
            // rows at or after the cutoff survive. With cutoff 1000, a home created at 999 is
            // deleted and one created at 1000 stays.
            for (final String sql : new String[]{
                "DELETE FROM " + t("users") + " WHERE uuid = ? AND updated_ms < ?",
                "DELETE FROM " + t("homes") + " WHERE owner = ? AND created_ms < ?",
                "DELETE FROM " + t("access_grants") + " WHERE uuid = ? AND granted_ms < ?",
                "DELETE FROM " + t("pending") + " WHERE uuid = ? AND created_ms < ?",
            }) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setString(1, uuid.toString());
                    ps.setLong(2, cutoffMs);
                    ps.executeUpdate();
                }
            }
            // 人已重新上线：补回他的 users 行
            if (rejoinName != null) {
                // A users row can survive the delete when its updated_ms is at or past the cutoff.
                // With fresh, the upsert also clears that row's cooldown, positions and ignoring
                // flag; without it those fields are kept.
                final String reset = fresh
                    ? ", cooldown_until = 0, back = NULL, offline = NULL, ignoring = FALSE" : "";
                // On an existing row, GREATEST stops updated_ms from moving backwards: a stored
                // 5000 and a new 4000 leave 5000.
                try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + t("users")
                        + " (uuid, name, last_server, updated_ms) VALUES (?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE name = VALUES(name), last_server = VALUES(last_server),"
                        + " updated_ms = GREATEST(updated_ms, VALUES(updated_ms))"
                        // fresh 时一并清空冷却、落点和忽略状态
                        + reset)) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, rejoinName);
                    ps.setString(3, server);
                    // 不早于 cutoff，免得这行又被当成旧数据
                    ps.setLong(4, Math.max(System.currentTimeMillis(), cutoffMs));
                    ps.executeUpdate();
                }
            }
            c.commit();
        } catch (final SQLException e) {
            try {
                c.rollback();
            } catch (final SQLException ignored) {
            }
            throw e;
        } finally {
            try {
                c.setAutoCommit(auto);
            } catch (final SQLException ignored) {
            }
        }
    }

    /** 清掉 offline 落点，但只在该行 {@code writtenMs} 之后没再写过时。 */
    void clearOffline(final java.util.UUID uuid, final long writtenMs) throws SQLException {
        // Compares updated_ms with the time the caller wrote the offline position. Any later user
        // write bumps updated_ms and turns this into a no-op: written at 1000 and touched at 1200
        // keeps the offline position, while writtenMs 1200 against a stored 1200 clears it.
        try (PreparedStatement ps = conn().prepareStatement(
            "UPDATE " + t("users") + " SET offline = NULL WHERE uuid = ? AND updated_ms <= ?")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, writtenMs);
            ps.executeUpdate();
        }
    }

    /**
     * Removes every player's homes with no condition and outside any transaction.
     */
    void deleteAllHomes() throws SQLException {
        try (Statement s = conn().createStatement()) {
            s.executeUpdate("DELETE FROM " + t("homes"));
        }
    }

    // --- 公共传送点 ---------------------------------------------------------

    List<Warp> loadWarps() throws SQLException {
        final List<Warp> warps = new ArrayList<>();
        // Column order in this SELECT must match the Warp constructor's arguments. cost_pieces
        // maps to the last boolean.
        try (Statement s = conn().createStatement();
             ResultSet rs = s.executeQuery("SELECT name, position, cost, restricted, icon, portal, rules, cost_pieces FROM " + t("warps") + " ORDER BY name")) {
            while (rs.next()) {
                warps.add(new Warp(rs.getString(1), Position.parse(rs.getString(2)),
                    rs.getInt(3), rs.getBoolean(4), rs.getString(5), rs.getBoolean(6), rs.getString(7), rs.getBoolean(8)));
            }
        }
        return warps;
    }

    void saveWarp(final Warp warp) throws SQLException {
        // An upsert on name. Every other column, including cost_pieces, is replaced by the warp's
        // current values.
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("warps") + " (name, position, cost, restricted, icon, portal, rules, cost_pieces) VALUES (?, ?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE position = VALUES(position), cost = VALUES(cost), "
                + "restricted = VALUES(restricted), icon = VALUES(icon), portal = VALUES(portal), rules = VALUES(rules), cost_pieces = VALUES(cost_pieces)")) {
            ps.setString(1, warp.name());
            ps.setString(2, warp.position().serialize());
            ps.setInt(3, warp.cost());
            ps.setBoolean(4, warp.restricted());
            ps.setString(5, warp.icon());
            ps.setBoolean(6, warp.portal());
            ps.setString(7, warp.rules());
            ps.setBoolean(8, warp.pieces());
            ps.executeUpdate();
        }
    }

    // --- 传送门 -----------------------------------------------------------

    List<PortalRow> loadPortals() throws SQLException {
        final List<PortalRow> rows = new ArrayList<>();
        // Portals from every server are returned in creation order, with no server filter.
        try (Statement s = conn().createStatement();
             ResultSet rs = s.executeQuery("SELECT id, server, world, x, y, z, name, "
                 + "destination, arrive_only, exit_to, frame_ok, colour, status, doors, created_ms, "
                 + "destinations, warmup FROM " + t("portals") + " ORDER BY created_ms")) {
            while (rs.next()) {
                // An empty exit_to string stands for no exit and becomes null in the row, matching
                // how savePortal writes a null exit.
                final String exit = rs.getString(10);
                // The destinations list column is preferred. When it is NULL or empty, or parses
                // to no entries, the single destination column is read instead.
                final String many = rs.getString(16);
                List<PortalDestination> destinations =
                    (many != null && !many.isEmpty()) ? PortalDestination.parseAll(many) : List.of();
                if (destinations.isEmpty()) {   // 旧档只有单个 destination 列
                    final PortalDestination old = PortalDestination.parse(rs.getString(8));
                    // A legacy destination that isSet() reports as unset yields an empty list
                    // rather than a placeholder entry.
                    destinations = old.isSet() ? List.of(old) : List.of();
                }
                rows.add(new PortalRow(rs.getString(1), rs.getString(2), rs.getString(3),
                    rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getString(7),
                    destinations, rs.getBoolean(9),
                    exit.isEmpty() ? null : Destination.parse(exit),
                    rs.getBoolean(11), rs.getString(12), rs.getString(13), rs.getString(14),
                    rs.getLong(15), rs.getInt(17)));
            }
        }
        return rows;
    }

    void savePortal(final PortalRow p) throws SQLException {
        // On a conflict, id, server, world, coordinates and created_ms keep their stored values;
        // only the descriptive columns after them are replaced.
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("portals") + " (id, server, world, x, y, z, name, destination, "
                + "arrive_only, exit_to, frame_ok, colour, status, doors, created_ms, destinations, warmup) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE name = VALUES(name), destination = VALUES(destination), "
                + "arrive_only = VALUES(arrive_only), exit_to = VALUES(exit_to), "
                + "frame_ok = VALUES(frame_ok), colour = VALUES(colour), status = VALUES(status), "
                + "doors = VALUES(doors), destinations = VALUES(destinations), warmup = VALUES(warmup)")) {
            ps.setString(1, p.id());
            ps.setString(2, p.server());
            ps.setString(3, p.world());
            ps.setInt(4, p.x());
            ps.setInt(5, p.y());
            ps.setInt(6, p.z());
            ps.setString(7, p.name());
            // Both forms are written: this single destination column and, at parameter 16, the
            // serialized list. loadPortals can therefore read rows whichever way they were filled.
            ps.setString(8, p.destination().serialize());
            ps.setBoolean(9, p.arriveOnly());
            // A null exit is stored as an empty string, which loadPortals turns back into null.
            ps.setString(10, p.exit() == null ? "" : p.exit().serialize());
            ps.setBoolean(11, p.frameOk());
            ps.setString(12, p.colour());
            ps.setString(13, p.status());
            ps.setString(14, p.doors());
            ps.setLong(15, p.createdMs());
            ps.setString(16, PortalDestination.serializeAll(p.destinations()));
            ps.setInt(17, p.warmup());
            ps.executeUpdate();
        }
    }

    // --- 访问权限 -----------------------------------------------------------

    List<AccessGrant> loadAccess(final java.util.UUID uuid) throws SQLException {
        final List<AccessGrant> out = new ArrayList<>();
        // Returns every stored grant for the player, including expired ones; no expiry filter is
        // applied here.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT kind, target, tier, expires_ms, granted_ms FROM " + t("access_grants") + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A kind or tier name that no longer matches the enums makes valueOf throw
                    // IllegalArgumentException. Only that row is skipped and the rest of the load
                    // continues.
                    try {
                        out.add(new AccessGrant(uuid, AccessGrant.Kind.valueOf(rs.getString(1)),
                            rs.getString(2), AccessGrant.Tier.valueOf(rs.getString(3)),
                            rs.getLong(4), rs.getLong(5)));
                    } catch (final IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return out;
    }

    void saveAccess(final AccessGrant g) throws SQLException {
        // An upsert on (player, kind, target): a new grant for the same target replaces the tier,
        // expiry and grant time.
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("access_grants") + " (uuid, kind, target, tier, expires_ms, granted_ms) "
                + "VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE tier = VALUES(tier), "
                + "expires_ms = VALUES(expires_ms), granted_ms = VALUES(granted_ms)")) {
            ps.setString(1, g.player().toString());
            ps.setString(2, g.kind().name());
            ps.setString(3, g.target());
            ps.setString(4, g.tier().name());
            ps.setLong(5, g.expiresMs());
            ps.setLong(6, g.grantedMs());
            ps.executeUpdate();
        }
    }

    void deleteAccess(final java.util.UUID uuid, final AccessGrant.Kind kind, final String target) throws SQLException {
        // Removes at most one row, since (uuid, kind, target) is the primary key.
        try (PreparedStatement ps = conn().prepareStatement(
            "DELETE FROM " + t("access_grants") + " WHERE uuid = ? AND kind = ? AND target = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, kind.name());
            ps.setString(3, target);
            ps.executeUpdate();
        }
    }

    /** 每台带锁子服的有效授权数：[MAIN, FULL, RENT]，过期的 RENT 不算。 */
    Map<String, int[]> loadAccessCounts(final long now) throws SQLException {
        final Map<String, int[]> out = new java.util.HashMap<>();
        // Only SERVER grants are counted. RENT grants count while expires_ms is later than now;
        // MAIN and FULL count regardless of their expiry.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT target, tier, COUNT(*) FROM " + t("access_grants")
                + " WHERE kind = 'SERVER' AND (tier <> 'RENT' OR expires_ms > ?) GROUP BY target, tier")) {
            ps.setLong(1, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each target gets a zeroed [MAIN, FULL, RENT] array the first time it appears
                    // in the result.
                    final int[] counts = out.computeIfAbsent(rs.getString(1), k -> new int[3]);
                    final String tier = rs.getString(2);
                    // Any tier other than MAIN or FULL lands in slot 2. For example, rows (lobby,
                    // FULL, 3) and (lobby, RENT, 2) give lobby -> [0, 3, 2].
                    counts["MAIN".equals(tier) ? 0 : "FULL".equals(tier) ? 1 : 2] = rs.getInt(3);
                }
            }
        }
        return out;
    }

    // --- 令牌 -----------------------------------------------------------

    List<TokenAssignment> loadTokens() throws SQLException {
        final List<TokenAssignment> out = new ArrayList<>();
        try (Statement s = conn().createStatement();
             ResultSet rs = s.executeQuery("SELECT token, kind, target, rent_hours, hint, prices "
                 + "FROM " + t("access_tokens") + " ORDER BY token")) {
            while (rs.next()) {
                // Any IllegalArgumentException while building an assignment, such as an unknown
                // kind name, skips that row rather than failing the load.
                try {
                    out.add(new TokenAssignment(rs.getInt(1), AccessGrant.Kind.valueOf(rs.getString(2)),
                        rs.getString(3), rs.getInt(4), rs.getString(5), TokenPrice.decode(rs.getString(6))));
                } catch (final IllegalArgumentException ignored) {
                }
            }
        }
        return out;
    }

    void saveToken(final TokenAssignment a) throws SQLException {
        // An upsert on the token number: reassigning a token replaces its kind, target, rent
        // hours, hint and prices.
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("access_tokens") + " (token, kind, target, rent_hours, hint, prices) "
                + "VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE kind = VALUES(kind), "
                + "target = VALUES(target), rent_hours = VALUES(rent_hours), hint = VALUES(hint), "
                + "prices = VALUES(prices)")) {
            ps.setInt(1, a.token());
            ps.setString(2, a.kind().name());
            ps.setString(3, a.target());
            ps.setInt(4, a.rentHours());
            ps.setString(5, a.hint());
            // The price is stored encoded and read back through TokenPrice.decode in loadTokens.
            ps.setString(6, a.price().encode());
            ps.executeUpdate();
        }
    }

    void deleteToken(final int token) throws SQLException {
        // Deleting an unknown token number affects no rows and raises no error.
        try (PreparedStatement ps = conn().prepareStatement(
            "DELETE FROM " + t("access_tokens") + " WHERE token = ?")) {
            ps.setInt(1, token);
            ps.executeUpdate();
        }
    }

    // --- 带锁子服名单 ---------------------------------------------------------

    List<String> loadRestrictedServers() throws SQLException {
        final List<String> out = new ArrayList<>();
        // Server names come back in alphabetical order.
        try (Statement s = conn().createStatement();
             ResultSet rs = s.executeQuery("SELECT server FROM " + t("access_servers") + " ORDER BY server")) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }

    void setRestricted(final String server, final boolean on) throws SQLException {
        // One method handles both directions. With on, the name is inserted, and INSERT IGNORE
        // tolerates it being listed already; otherwise it is deleted, which does nothing when it
        // is absent.
        try (PreparedStatement ps = conn().prepareStatement(on
            ? "INSERT IGNORE INTO " + t("access_servers") + " (server) VALUES (?)"
            : "DELETE FROM " + t("access_servers") + " WHERE server = ?")) {
            ps.setString(1, server);
            ps.executeUpdate();
        }
    }

    // --- 传送门 / 公共传送点 删除 ------------------------------------------------

    void deletePortal(final String id) throws SQLException {
        // Removes the portal row by id; a missing id affects no rows.
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + t("portals") + " WHERE id = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        }
    }

    void deleteWarp(final String name) throws SQLException {
        // Removes the warp row by name; a missing name affects no rows.
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + t("warps") + " WHERE name = ?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }

    /** 这台子服的出生点；没钉过就 {@code null}。 */
    @Nullable
    Position loadSpawn(final String server) throws SQLException {
        // Unlike loadSpawns, a position that Position.parse rejects is not caught here and reaches
        // the caller.
        try (PreparedStatement ps = conn().prepareStatement("SELECT position FROM " + t("spawns") + " WHERE server = ?")) {
            ps.setString(1, server);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Position.parse(rs.getString(1)) : null;
            }
        }
    }

    Map<String, Position> loadSpawns() throws SQLException {
        final Map<String, Position> out = new HashMap<>();
        try (Statement s = conn().createStatement();
             ResultSet rs = s.executeQuery("SELECT server, position FROM " + t("spawns"))) {
            while (rs.next()) {
                // A stored position that Position.parse rejects with IllegalArgumentException
                // drops only that server's entry.
                try {
                    out.put(rs.getString(1), Position.parse(rs.getString(2)));
                } catch (final IllegalArgumentException ignored) {
                }
            }
        }
        return out;
    }

    void saveSpawn(final String server, final Position spawn) throws SQLException {
        // Keeps one spawn per server; saving again overwrites the earlier position.
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("spawns") + " (server, position) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE position = VALUES(position)")) {
            ps.setString(1, server);
            ps.setString(2, spawn.serialize());
            ps.executeUpdate();
        }
    }

    // --- 待传送落点 ---------------------------------------------------------

    /** 挂一个落点——同一个人有的话整行顶掉，后来的那次才算。 */
    void savePending(final java.util.UUID uuid, final com.tortavik.bsp_teleport.api.Destination destination)
        throws SQLException {
        // DB_NOW_MS takes NOW(3) as seconds with milliseconds, multiplies by 1000 and floors it,
        // so 12.345 s becomes 12345. Only uuid and destination are bound as parameters.
        try (PreparedStatement ps = conn().prepareStatement(
            "INSERT INTO " + t("pending") + " (uuid, destination, created_ms) VALUES (?, ?, "
                // 时间戳用数据库的时钟，各服 JVM 的时钟不必一致
                + DB_NOW_MS + ") ON DUPLICATE KEY UPDATE "
                + "destination = VALUES(destination), created_ms = VALUES(created_ms)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, destination.serialize());
            ps.executeUpdate();
        }
    }

    /**
     * 读出但<b>不删</b>。按数据库时钟超过 {@code maxAgeMs} 的落点视为过期，返回 {@code null}。
     */
    @Nullable
    com.tortavik.bsp_teleport.api.Destination peekPending(final java.util.UUID uuid, final long maxAgeMs)
        throws SQLException {
        // The age is computed in SQL as database now minus created_ms, using the same clock that
        // stamped the row in savePending. For example, created at 10000 and now 70000 gives an age
        // of 60000, which is rejected when maxAgeMs is 30000.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT destination, " + DB_NOW_MS + " - created_ms FROM " + t("pending") + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                final long age = rs.getLong(2);
                // An age exactly equal to maxAgeMs still counts as fresh.
                if (age > maxAgeMs) {
                    // 过期的不在这里删，但留一行日志便于排障
                    BSPTeleport.LOGGER.info("Pending landing for {} is {} s old by the database's clock (limit {} s); ignored",
                        uuid, age / 1000L, maxAgeMs / 1000L);
                    return null;
                }
                return com.tortavik.bsp_teleport.api.Destination.parse(rs.getString(1));
            }
        }
    }

    void deletePending(final java.util.UUID uuid) throws SQLException {
        // The counterpart to peekPending, which leaves the row in place. It affects no rows when
        // the player has nothing pending.
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + t("pending") + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        }
    }

    /** 删掉按数据库时钟超过 {@code maxAgeMs} 的落点。 */
    void deleteOldPending(final long maxAgeMs) throws SQLException {
        // Uses the database clock like peekPending, and a row exactly maxAgeMs old survives here
        // too because the comparison is strict. With now at 70000 and maxAgeMs 30000, rows created
        // before 40000 are deleted.
        try (PreparedStatement ps = conn().prepareStatement(
            "DELETE FROM " + t("pending") + " WHERE created_ms < " + DB_NOW_MS + " - ?")) {
            ps.setLong(1, maxAgeMs);
            ps.executeUpdate();
        }
    }
}
