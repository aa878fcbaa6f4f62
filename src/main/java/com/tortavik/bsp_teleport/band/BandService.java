/*
 * Turns a player's server-side teleport state into a BandData snapshot and routes the client's
 * band clicks to teleport, request, access, admin, team and map actions. handle dispatches each
 * BandAction. Actions that change what the band shows (home edits, sending or denying a request,
 * toggling ignore) call open afterwards so the client gets a rebuilt snapshot, while teleports and
 * screen switches do not. build gathers homes, warps, players, random-teleport servers, the
 * pending request and team data; helpers decide which server names may be shown and which
 * positions lie near a raid. Two static maps shared across calls throttle map and team refreshes
 * per player.
 */
package com.tortavik.bsp_teleport.band;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.admin.AdminService;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.HomeLimits;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.map.MapService;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.team.AllyTeleports;
import com.tortavik.bsp_teleport.team.TeamTeleports;
import com.tortavik.bsp_teleport.teleport.RandomTeleport;
import com.tortavik.bsp_teleport.teleport.TeleportActions;
import com.tortavik.bsp_teleport.teleport.TeleportService;
import com.tortavik.bsp_teleport.teleport.Teleports;
import com.tortavik.bsp_teleport.util.Icons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the radial band's data from the server's own state and applies the player's
 * choices back through the existing teleport actions.
 */
public final class BandService {
    private BandService() {}

    /**
     * Time in epoch milliseconds of the last accepted team refresh for each key from m_20148_();
     * entries older than ten minutes are pruned whenever a refresh goes through.
     */
    private static final Map<UUID, Long> TEAM_LAST = new ConcurrentHashMap<>();
    /**
     * Same as TEAM_LAST but for map requests, which use a one-second window.
     */
    private static final Map<UUID, Long> MAP_LAST = new ConcurrentHashMap<>();

    /**
     * Builds a fresh snapshot on every call, with nothing cached between calls; most
     * state-changing actions end here to redraw the band.
     */
    public static void open(ServerPlayer player) {
        BandPackets.sendData(player, build(player));
    }

    /** A click came back from the client. */
    public static void handle(ServerPlayer player, BandAction action, String arg) {
        switch (action) {
            case OPEN -> open(player);
            case HOME -> TeleportActions.home(player, arg);
            case DEL_HOME -> {
                TeleportActions.delHome(player, arg);
                open(player);
            }
            case SET_HOME -> {
                // An empty name falls back to "home".
                TeleportActions.setHome(player, arg.isEmpty() ? "home" : arg);
                open(player);
            }
            case MOVE_HOME -> {
                // Same call as SET_HOME but with the third argument true, and without the
                // empty-name default.
                TeleportActions.setHome(player, arg, true);
                open(player);
            }
            case REPLACE_HOME -> {
                // The argument holds two names split at the first space, e.g. "base farm" gives
                // "base" and "farm"; with no space nothing is replaced, but the band is still
                // reopened.
                String[] ab = arg.split(" ", 2);
                if (ab.length == 2) TeleportActions.replaceHome(player, ab[0], ab[1]);
                open(player);
            }
            case WARP -> TeleportActions.warp(player, arg);
            case TPA -> {
                TeleportRequests.send(player, arg, false);
                open(player);
            }
            case TPA_HERE -> {
                TeleportRequests.send(player, arg, true);
                open(player);
            }
            case ACCEPT -> TeleportRequests.accept(player);
            case DENY -> {
                TeleportRequests.deny(player);
                open(player);
            }
            case SPAWN -> TeleportActions.spawn(player);
            case BACK -> TeleportActions.back(player);
            case RTP -> {
                // A non-empty argument is passed on as given.
                TeleportActions.rtp(player, arg.isEmpty() ? null : arg);
            }
            case ACCESS_CHOOSE -> AccessService.showChoose(player);
            case TOGGLE_IGNORE -> {
                TeleportRequests.toggleIgnore(player);
                open(player);
            }
            case TPNOW -> Teleports.payAndRetry(player);
            case ADMIN -> AdminService.open(player);
            case HOME_ICON -> {
                // The icon comes from the item Icons.heldItemId reports for the player; the
                // argument only names the home.
                TeleportActions.setHomeIcon(player, arg, Icons.heldItemId(player));
                open(player);
            }
            case TEAM_GO -> {
                UUID target;
                try {
                    // A malformed id ends handling silently with no reply to the client.
                    target = UUID.fromString(arg);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                TeamTeleports.go(player, target);
            }
            case ALLY_ASK -> {
                try {
                    AllyTeleports.ask(player, UUID.fromString(arg));
                } catch (IllegalArgumentException ignored) {
                    // Not a UUID; ignore.
                }
            }
            case MAP -> {
                long now = System.currentTimeMillis();
                Long last = MAP_LAST.get(player.m_20148_());
                // Example: a click at 10 500 ms after one accepted at 10 000 ms is dropped since
                // 500 < 1 000, while one at 11 000 ms goes through; dropped clicks do not update
                // the stamp, so spamming does not extend the wait.
                if (last != null && now - last < 1_000) return; // at most once per second
                MAP_LAST.put(player.m_20148_(), now);
                // Pruning runs only on accepted requests and removes every player's stamp older
                // than ten minutes, so the map does not keep growing with players seen long ago.
                MAP_LAST.values().removeIf(t -> now - t > 600_000);
                BandPackets.sendMap(player, MapService.build(player));
            }
            case TEAM_REFRESH -> {
                // Throttled to once every three seconds per player.
                long now = System.currentTimeMillis();
                Long last = TEAM_LAST.get(player.m_20148_());
                if (last != null && now - last < 3_000) return;
                TEAM_LAST.put(player.m_20148_(), now);
                TEAM_LAST.values().removeIf(t -> now - t > 600_000);
                // Unlike open, the snapshot is sent through asRefresh rather than as built.
                BandPackets.sendData(player, build(player).asRefresh());
            }
        }
    }

    /** Pushes a refreshed band to each of the given players who is online on this server. */
    public static void refreshTeam(MinecraftServer server, Collection<UUID> players) {
        for (UUID uuid : players) {
            // Ids with no matching player give null and are skipped; this path is not throttled by
            // TEAM_LAST.
            ServerPlayer p = server.m_6846_().m_11259_(uuid);
            if (p != null) BandPackets.sendData(p, build(p).asRefresh());
        }
    }

    public static BandData build(ServerPlayer player) {
        TeleportData data = TeleportData.get(player.f_8924_);
        int slots = HomeLimits.slots(player);
        boolean raid = BspCore.beingRaided(player);
        // Falls back to 150 when unset; the same distance feeds the home, warp, mate and ally raid
        // checks.
        int raidDistance = TeleportConfig.getOr(TeleportConfig.RAID_HOME_DISTANCE, 150);

        // Homes past the slot count are marked locked.
        List<BandData.HomeEntry> homes = new ArrayList<>();
        List<Home> mine = data.homesOf(player.m_20148_());
        // Homes keep the order homesOf returns; an index at or beyond slots is locked, e.g. with 3
        // slots the homes at i = 3 and later stay listed but locked. Coordinates are floored, so x
        // = -0.5 becomes -1, not 0.
        for (int i = 0; i < mine.size(); i++) {
            Home h = mine.get(i);
            var p = h.position();
            homes.add(new BandData.HomeEntry(h.name(), p.server(), p.world(),
                (int) Math.floor(p.x()), (int) Math.floor(p.y()), (int) Math.floor(p.z()),
                i >= slots, raid && nearRaid(player, p, raidDistance), h.icon()));
        }

        List<BandData.WarpEntry> warps = new ArrayList<>();
        // Only warps usableWarps returns are listed, and affordability is checked per warp against
        // the player.
        for (Warp w : TeleportActions.usableWarps(player)) {
            var p = w.position();
            warps.add(new BandData.WarpEntry(w.name(), p.server(), p.world(),
                (int) Math.floor(p.x()), (int) Math.floor(p.y()), (int) Math.floor(p.z()),
                w.cost(), raid && nearRaid(player, p, raidDistance), w.icon(),
                AccessChecks.opensAt(AccessRule.parseList(w.rules())), w.pieces(),
                TeleportActions.affords(player, w)));
        }

        // Players online here, then those the directory knows on other servers. The server
        // name is shown only where seesServer allows it.
        Predicate<String> seesServer = seesServerOf(player);
        List<BandData.PlayerEntry> players = new ArrayList<>();
        // Local players go in first so the directory pass below can skip names already present.
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player) continue;
            String name = other.m_36316_().getName();
            players.add(new BandData.PlayerEntry(name,
                seesServer.test(name) ? TeleportConfig.serverName() : ""));
        }
        for (String name : PlayerDirectory.allNames(player.f_8924_)) {
            String server = PlayerDirectory.serverOf(name);
            // Directory names with no known server are left out, and so is the player's own name.
            if (server == null || name.equalsIgnoreCase(player.m_36316_().getName())) continue;
            // A name already added, locally or from an earlier directory entry, is not added
            // twice, ignoring case.
            if (players.stream().noneMatch(e -> e.name().equalsIgnoreCase(name))) {
                players.add(new BandData.PlayerEntry(name, seesServer.test(name) ? server : ""));
            }
        }
        // Sorting after the merge means the local-first order does not survive into the result.
        players.sort(Comparator.comparing(BandData.PlayerEntry::name,
            String.CASE_INSENSITIVE_ORDER));

        // This server if random teleport is allowed in the player's level, then the
        // servers the directory lists.
        List<String> rtpServers = new ArrayList<>();
        // This server is listed only if random teleport is enabled and allowed in the player's
        // current level; directory servers are appended either way.
        if (RandomTeleport.enabled() && RandomTeleport.allowedIn(player.m_284548_())) {
            rtpServers.add(TeleportConfig.serverName());
        }
        rtpServers.addAll(PlayerDirectory.rtpServers());

        // Only the request peek returns is shown; with none the entry is null.
        var request = TeleportRequests.peek(player).map(r -> new BandData.RequestEntry(
            r.fromName(),
            seesServer.test(r.fromName()) ? r.fromServer() : "",
            r.here(), r.secondsLeft())).orElse(null);

        BandData.TeamEntry team = team(player, raidDistance);
        Warp spawnWarp = TeleportActions.spawnWarp(player.f_8924_);

        // The cooldown is truncated to int. With no spawn warp the cost is 0, pieces is false and
        // affordability is true, so the spawn button is not blocked on price.
        return new BandData(TeleportConfig.serverName(), slots, mine.size(),
            BspCore.extraHomeSlots(player), BspCore.swiftTravelLevel(player),
            (int) Teleports.cooldownLeft(player), raidDistance, raid,
            data.isIgnoring(player.m_20148_()), TeleportActions.spawnPosition(player) != null,
            Teleports.back(player) != null,
            spawnWarp == null ? 0 : spawnWarp.cost(),
            spawnWarp != null && spawnWarp.pieces(),
            spawnWarp == null || TeleportActions.affords(player, spawnWarp),
            TeleportConfig.getOr(TeleportConfig.SKIP_COOLDOWN_COINS, 0),
            BspCore.coins(player),
            homes, warps, players, rtpServers, request, AdminService.mayOpen(player),
            AccessService.enabled(), AccessService.bandEntries(player),
            false,
            team);
    }

    /** Whose server name the band is allowed to show. Admins see all; everyone else
     *  sees their own team's members. */
    private static Predicate<String> seesServerOf(ServerPlayer player) {
        // Admins see every server name.
        if (Permissions.isAdmin(player)) return name -> true;
        // The case-insensitive set lets names match regardless of capitalisation; a player with no
        // team gets an empty set, so no other player's server name is shown.
        Set<String> mates = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        BspCore.teamOf(player.f_8924_, player.m_20148_()).ifPresent(t ->
            BspCore.teamMembers(player.f_8924_, t.id()).forEach(m -> mates.add(m.name())));
        return mates::contains;
    }

    @Nullable
    private static BandData.TeamEntry team(ServerPlayer player, int raidDistance) {
        var team = BspCore.teamOf(player.f_8924_, player.m_20148_()).orElse(null);
        // No team means no team ring, signalled by null.
        if (team == null) return null;
        long now = System.currentTimeMillis();
        String leaderName = "";
        List<BandData.MateEntry> mates = new ArrayList<>();
        for (var m : BspCore.teamMembers(player.f_8924_, team.id())) {
            // The leader is recorded before the self-skip, so a viewing player who leads still
            // fills leaderName.
            if (m.leader()) leaderName = m.name();
            if (m.uuid().equals(player.m_20148_())) continue;
            // "here" is online on this server, "far" online elsewhere, "off" offline.
            String state = m.onlineHere() ? "here" : m.online() ? "far" : "off";
            boolean nearRaid = false;
            // The raid check runs only for mates on this server, using their live level and x, z;
            // a mate online elsewhere always gets false.
            if (m.onlineHere()) {
                ServerPlayer there = player.f_8924_.m_6846_().m_11259_(m.uuid());
                nearRaid = there != null && BspCore.nearAnySteal(player.f_8924_, "",
                    there.m_284548_().m_46472_().m_135782_().toString(),
                    there.m_20185_(), there.m_20189_(), raidDistance);
            }
            // Mates on another server count as reachable only when Messenger is enabled; offline
            // mates never are.
            boolean reachable = m.onlineHere() || (m.online() && Messenger.enabled());
            mates.add(new BandData.MateEntry(m.uuid().toString(), m.name(), m.leader(),
                state, m.server(), "off".equals(state) ? TeamTeleports.ago(m.seenMs(), now) : "",
                reachable, nearRaid));
        }
        return new BandData.TeamEntry(team.name(), team.colour(), leaderName, mates,
            BspCore.allianceName(player.f_8924_, player.m_20148_()), allies(player, raidDistance, now));
    }

    /** Allies of the player's team, for the team ring. */
    private static List<BandData.AllyEntry> allies(ServerPlayer player, int raidDistance, long now) {
        List<BandData.AllyEntry> out = new ArrayList<>();
        for (AllyTeleports.Ally a : BspCore.allies(player.f_8924_, player.m_20148_())) {
            String state = a.onlineHere() ? "here" : a.online() ? "far" : "off";
            String dimension = a.dimension();
            boolean nearRaid = false;
            // Allies on this server are looked up live, and their current level replaces the
            // stored dimension.
            ServerPlayer there = a.onlineHere() ? player.f_8924_.m_6846_().m_11259_(a.uuid()) : null;
            if (there != null) {
                dimension = there.m_284548_().m_46472_().m_135782_().toString();
                nearRaid = BspCore.nearAnySteal(player.f_8924_, "", dimension,
                    there.m_20185_(), there.m_20189_(), raidDistance);
            } else if (a.online() && a.pos() != null && !dimension.isEmpty()) {
                nearRaid = BspCore.nearAnySteal(player.f_8924_, a.server(), dimension,
                    a.pos().m_123341_() + 0.5, a.pos().m_123343_() + 0.5, raidDistance);
            }
            // Coordinates come from the stored position even for allies found live, as "x y z",
            // and are empty with no position.
            String coords = a.pos() == null ? "" : a.pos().m_123341_() + " " + a.pos().m_123342_()
                + " " + a.pos().m_123343_();
            boolean reachable = a.onlineHere() || (a.online() && Messenger.enabled());
            out.add(new BandData.AllyEntry(a.uuid().toString(), a.name(), a.teamName(), a.colour(),
                state, a.server(), "off".equals(state) ? "" : dimension, coords,
                "off".equals(state) ? TeamTeleports.ago(a.seenMs(), now) : "",
                reachable, nearRaid));
        }
        return out;
    }

    private static boolean nearRaid(ServerPlayer player, Position p,
                                    int distance) {
        // Positions on other servers are never checked and read as not near a raid; a world that
        // resolves to no level also returns false.
        if (!p.isLocal()) return false; // only positions on this server are checked
        ServerLevel level = TeleportService.levelOf(player.f_8924_, p.world());
        return level != null && BspCore.nearRaid(player, level, p.x(), p.z(), distance);
    }
}
