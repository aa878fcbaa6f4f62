package com.tortavik.bsp_teleport.map;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.portal.PortalDestination;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.teleport.TeleportActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the server map for a player: the grid laid out by {@link MapLayout}, servers known only
 * through warps or portals, and the bridges, stubs and portal links between them.
 */
public final class MapService {
    /**
     * Each server lists at most this many warp names. Any further warps on that server are left
     * out of its entry.
     */
    private static final int MAX_WARP_NAMES = 16;
    /** Upper bound on the servers, bridges, stubs and portals put into one map. */
    private static final int MAX = 256;

    private MapService() {}

    /** The map as seen by {@code player}, from the live edge worlds and portal rows. */
    public static MapData build(ServerPlayer player) {
        return build(player, RegionGuard.edgeWorlds(), Portals.rows());
    }

    /**
     * The map from explicit inputs.
     *
     * @param portalRows the portal rows whose destinations become portal links
     */
    public static MapData build(ServerPlayer player, List<MapLayout.World> localEdge, Collection<PortalRow> portalRows) {
        String here = TeleportConfig.serverName();
        MapLayout.Result grid = MapLayout.layout(localEdge, TeleportConfig.getOr(TeleportConfig.MAP_FIRST_SERVER, ""));
        // Admin-hidden names are dropped from the roster unless they have a grid cell.
        Set<String> hidden = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        hidden.addAll(TeleportConfig.getOr(TeleportConfig.MAP_HIDDEN_SERVERS, List.of()));

        // A server named by several cells keeps the last one. Lookups ignore case.
        Map<String, MapLayout.Cell> cells = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        grid.cells().forEach(c -> cells.put(c.server(), c));
        Map<String, Integer> sizes = new HashMap<>();
        // Negative sizes become 0. If a server has several worlds, the last world's size is kept.
        localEdge.forEach(w -> sizes.put(w.server(), Math.max(0, w.size())));

        Map<String, List<String>> warpsOn = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Warp w : TeleportActions.usableWarps(player)) {
            // Warps are grouped by server name regardless of case, in the order usableWarps
            // returns them.
            warpsOn.computeIfAbsent(w.position().server(), k -> new ArrayList<>()).add(w.name());
        }

        // Cross-server portal links, one per (owning server, resolvable destination server).
        // Unresolvable destinations and links back to the same server contribute nothing.
        Map<String, PortalRow> rowsById = new HashMap<>();
        // If two rows share an id, the later row wins for PORTAL destinations.
        portalRows.forEach(r -> rowsById.put(r.id(), r));
        TeleportData data = TeleportData.get(player.f_8924_);
        // Each pair is [from, to]. List equality drops repeated pairs, and insertion order keeps
        // the arcs in row order.
        Set<List<String>> portalPairs = new LinkedHashSet<>();
        for (PortalRow r : portalRows) {
            for (PortalDestination d : r.destinations()) {
                String to = destinationServer(r, d, data, rowsById);
                // RANDOM with an empty target resolves to the row's own server, so it is dropped
                // here as a self-link.
                if (to != null && !to.isEmpty() && !to.equalsIgnoreCase(r.server())) portalPairs.add(List.of(r.server(), to));
            }
        }

        // Canonical spelling of every name, matched case-insensitively; the first spelling seen
        // wins, grid cells first. Unknown names keep their own spelling.
        Map<String, String> canon = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        cells.values().forEach(c -> canon.putIfAbsent(c.server(), c.server()));
        canon.putIfAbsent(here, here);
        PlayerDirectory.servers().forEach(n -> canon.putIfAbsent(n, n));
        warpsOn.keySet().forEach(n -> canon.putIfAbsent(n, n));
        portalPairs.forEach(p -> p.forEach(n -> canon.putIfAbsent(n, n)));
        // Names never seen above map to themselves.
        UnaryOperator<String> canonical = n -> canon.getOrDefault(n, n);

        // Every known name, including `here`, minus empty and hidden off-grid ones.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        canon.values().forEach(names::add);
        // Empty names are removed here. `here` is removed too when it is hidden and has no grid
        // cell.
        names.removeIf(n -> n.isEmpty() || (hidden.contains(n) && !cells.containsKey(n)));
        // Servers that a portal from a listed server leads to.
        Set<String> reachedByPortal = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Only the source has to be listed. A hidden, off-grid destination still counts here but
        // never gets a kind.
        portalPairs.forEach(p -> { if (names.contains(p.get(0))) reachedByPortal.add(p.get(1)); });

        Map<String, List<String>> others = PlayerDirectory.snapshot();

        List<MapData.Server> servers = new ArrayList<>();
        // Kind of each listed server, used to pick the portal arcs below.
        Map<String, MapData.Kind> kinds = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            // Names are visited in case-insensitive alphabetical order, so the cap keeps the first
            // MAX. Servers past the cap have no kind, so their portal arcs are skipped.
            if (servers.size() >= MAX) break;
            MapLayout.Cell cell = cells.get(name);
            // A grid cell always means GRID. Without one, a warp or an incoming portal makes OFF,
            // and anything else is NONE.
            MapData.Kind kind = cell != null ? MapData.Kind.GRID
                    : (warpsOn.containsKey(name) || reachedByPortal.contains(name)) ? MapData.Kind.OFF : MapData.Kind.NONE;
            kinds.put(name, kind);
            boolean isHere = name.equalsIgnoreCase(here);
            int online = isHere ? player.f_8924_.m_6846_().m_11309_()
                    : others.getOrDefault(name, List.of()).size();
            List<MapData.Crossing> crossings = new ArrayList<>();
            grid.crossings().getOrDefault(name, List.of())
                    .forEach(c -> crossings.add(new MapData.Crossing(c.side().ordinal(), canonical.apply(c.to()))));
            List<String> warps = warpsOn.getOrDefault(name, List.of());
            servers.add(new MapData.Server(name, kind, cell == null ? 0 : cell.x(), cell == null ? 0 : cell.y(),
                    sizes.getOrDefault(name, 0), isHere || PlayerDirectory.isOnline(name),
                    online, crossings, new ArrayList<>(warps.subList(0, Math.min(warps.size(), MAX_WARP_NAMES)))));
        }

        List<MapData.Bridge> bridges = new ArrayList<>();
        // Bridges and stubs each have their own MAX cap, separate from the server cap.
        grid.bridges().stream().limit(MAX).forEach(b -> bridges.add(new MapData.Bridge(canonical.apply(b.a()), canonical.apply(b.b()))));
        List<MapData.Stub> stubs = new ArrayList<>();
        grid.stubs().stream().limit(MAX).forEach(s -> stubs.add(new MapData.Stub(canonical.apply(s.server()), s.side().ordinal(), canonical.apply(s.to()))));
        // Portal arcs between two shown servers where at least one end is off the grid.
        List<MapData.Portal> portals = new ArrayList<>();
        for (List<String> p : portalPairs) {
            MapData.Kind fk = kinds.get(p.get(0)), tk = kinds.get(p.get(1));
            // An unlisted, capped or NONE end drops the arc.
            if (fk == null || tk == null || fk == MapData.Kind.NONE || tk == MapData.Kind.NONE) continue;
            // Pairs with both ends on the grid get no arc. Once MAX arcs exist, the remaining
            // pairs are ignored.
            if ((fk == MapData.Kind.OFF || tk == MapData.Kind.OFF) && portals.size() < MAX)
                portals.add(new MapData.Portal(canonical.apply(p.get(0)), canonical.apply(p.get(1))));
        }
        return new MapData(canonical.apply(here), grid.cols(), grid.rows(), servers, bridges, stubs, portals);
    }

    /**
     * The server a destination leads to. Warps and positions give their own server; a random
     * destination gives its target, or the row's server when the target is empty; another portal
     * gives that portal's server. {@code null} when it can't be resolved.
     */
    @Nullable
    static String destinationServer(PortalRow row, PortalDestination d, TeleportData data,
            Map<String, PortalRow> rowsById) {
        return switch (d.kind()) {
            case WARP, PORTAL_WARP -> {
                // WARP and PORTAL_WARP both look up the target as a warp name. A missing warp
                // gives null.
                Warp w = data.warp(d.target());
                yield w == null ? null : w.position().server();
            }
            case RANDOM -> d.target().isEmpty() ? row.server() : d.target();
            case POSITION -> d.position() == null ? null : d.position().server();
            case PORTAL -> {
                PortalRow other = rowsById.get(d.target());
                yield other == null ? null : other.server();
            }
            // Any other kind has no server and yields null.
            default -> null;
        };
    }
}
