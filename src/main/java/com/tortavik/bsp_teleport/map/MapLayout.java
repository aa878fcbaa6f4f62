package com.tortavik.bsp_teleport.map;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Turns what the servers say about their linked sides into positions on a grid.
 *
 * <p>An edge either joins two neighbouring cells with a bridge, or, where the
 * neighbouring cell is taken or the walk has already placed the other server
 * elsewhere, it becomes a stub at each end.
 */
public final class MapLayout {

    /** The one dimension that tiles. A server on some other dimension gets no cell. */
    public static final String OVERWORLD = "minecraft:overworld";

    /** A compass side, in clockwise order. */
    public enum Side {
        /**
         * Grid y grows southward: NORTH is dy -1 and SOUTH is dy +1.
         */
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        public final int dx;
        public final int dy;

        Side(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }

        public Side opposite() {
            // Two steps round the clockwise order. For example, EAST (1) gives WEST (3), and WEST
            // (3) gives (5 % 4) = EAST.
            return values()[(ordinal() + 2) % 4];
        }

        /**
         * Case-insensitive after trimming. Null, blank or unknown text gives null.
         */
        public static Side parse(String text) {
            for (Side s : values()) {
                if (s.name().equalsIgnoreCase(text == null ? "" : text.trim())) return s;
            }
            return null;
        }
    }

    /** Where a side leads: which server, and on which of that server's sides you come out. */
    public record Link(String server, Side side) { }

    /** One server, already reduced to what the layout needs to know. */
    public record World(String server, int size, Map<Side, Link> links) { }

    /**
     * Reduce the in-world links to the shape {@link #layout} wants.
     *
     * @param links each side against {@code destination, dimension, arrival side}
     * @return null outside the overworld or without a server name
     */
    public static World fromEdges(String server, String dimension, int size,
                                  Map<String, String[]> links) {
        // Only the overworld tiles. Any other dimension, or a missing name, yields no World at
        // all.
        if (!OVERWORLD.equals(dimension) || server == null || server.isEmpty()) return null;

        Map<Side, Link> out = new EnumMap<>(Side.class);
        links.forEach((side, to) -> {
            Side here = Side.parse(side);
            // The arrival side sits at index 2, so an array shorter than three entries is dropped.
            Side there = to == null || to.length < 3 ? null : Side.parse(to[2]);
            // A link into another dimension is ignored, like an unparseable side.
            if (here == null || there == null || !OVERWORLD.equals(to[1])) return;
            if (to[0] == null || to[0].isEmpty()) return;
            out.put(here, new Link(to[0], there));
        });
        // A negative world size is clamped to 0.
        return new World(server, Math.max(0, size), out);
    }

    /** A server's place on the grid, and the size of its world. */
    public record Cell(String server, int size, int x, int y) { }

    /** Two neighbouring cells that are linked. */
    public record Bridge(String a, String b) { }

    /** A lead that has no neighbouring tile to go to. */
    public record Stub(String server, Side side, String to) { }

    /** A linked side of a server, and the server it leads to. */
    public record Crossing(Side side, String to) { }

    /**
     * @param cells     the servers' places
     * @param bridges   links drawn between neighbouring cells
     * @param stubs     links that could not be drawn between neighbours
     * @param crossings each server's linked sides
     * @param cols      width of the grid
     * @param rows      height of the grid
     */
    public record Result(List<Cell> cells, List<Bridge> bridges, List<Stub> stubs,
                         Map<String, List<Crossing>> crossings, int cols, int rows) {
        public boolean isEmpty() { return cells.isEmpty(); }
    }

    private record Edge(String a, Side as, String b, Side bs) { }

    /** East, south, west, north: the order the walk tries the sides. */
    private static final Side[] WALK = { Side.EAST, Side.SOUTH, Side.WEST, Side.NORTH };

    private MapLayout() { }

    public static Result layout(List<World> worlds) {
        return layout(worlds, "");
    }

    public static Result layout(List<World> worlds, String first) {

        Map<String, Integer> sizes = new HashMap<>();
        for (World w : worlds) sizes.put(w.server(), Math.max(0, w.size()));

        // A link is usually reported from both ends; keep one edge per pair of
        // sides. Collected in server order so the placement below does not
        // depend on the order of the input.
        List<Edge> edges = new ArrayList<>();
        Set<String> usedSides = new HashSet<>();
        List<World> sorted = new ArrayList<>(worlds);
        sorted.sort(Comparator.comparing(World::server, String.CASE_INSENSITIVE_ORDER));
        for (World w : sorted) {
            // The TreeMap walks the sides in declaration order (NORTH, EAST, SOUTH, WEST), not the
            // map's own order.
            new TreeMap<>(w.links()).forEach((side, link) -> {
                // A link back to the same server, in any case, is dropped.
                if (link == null || link.side() == null || link.server().equalsIgnoreCase(w.server())) return;
                String here = w.server() + "|" + side;
                String there = link.server() + "|" + link.side();
                // A side belongs to at most one edge. The mirrored report of the same link is
                // skipped, and where reports conflict, the first server in sorted order wins.
                if (usedSides.contains(here) || usedSides.contains(there)) return;
                usedSides.add(here);
                usedSides.add(there);
                edges.add(new Edge(w.server(), side, link.server(), link.side()));
                // A destination that reported no links of its own still gets a size (0), so it
                // still gets a cell.
                sizes.putIfAbsent(link.server(), 0);
            });
        }

        Map<String, Map<Side, Edge>> bySide = new HashMap<>();
        for (Edge e : edges) {
            bySide.computeIfAbsent(e.a(), k -> new EnumMap<>(Side.class)).put(e.as(), e);
            bySide.computeIfAbsent(e.b(), k -> new EnumMap<>(Side.class)).put(e.bs(), e);
        }

        // Every server's linked sides, with the server each one leads to.
        Map<String, List<Crossing>> crossings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        bySide.forEach((server, sides) -> {
            List<Crossing> list = new ArrayList<>();
            sides.forEach((side, edge) -> list.add(new Crossing(side,
                    edge.a().equals(server) && edge.as() == side ? edge.b() : edge.a())));
            crossings.put(server, list);
        });

        // Only servers at one end of some edge are placed. A world with no usable links gets no
        // cell.
        List<String> names = new ArrayList<>(bySide.keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        // The chosen first server, matched case-insensitively after trimming, starts the walk, so
        // its group lands leftmost at column 0.
        names.stream().filter(n -> n.equalsIgnoreCase(first == null ? "" : first.trim()))
                .findFirst()
                .ifPresent(n -> { names.remove(n); names.add(0, n); });

        Map<String, int[]> placed = new HashMap<>();
        Set<Edge> done = new HashSet<>();
        List<Bridge> bridges = new ArrayList<>();
        List<Stub> stubs = new ArrayList<>();
        List<Cell> cells = new ArrayList<>();

        int offsetX = 0;
        int rows = 0;

        for (String start : names) {
            // Reached already from an earlier group's start.
            if (placed.containsKey(start)) continue;

            Map<String, int[]> local = new LinkedHashMap<>();
            // Coordinates are local to this group. Groups are shifted apart only after the walk.
            Map<Long, String> taken = new HashMap<>();
            local.put(start, new int[] { 0, 0 });
            taken.put(key(0, 0), start);

            Deque<String> queue = new ArrayDeque<>();
            queue.add(start);
            // Breadth-first walk: nearer servers claim cells before farther ones.
            while (!queue.isEmpty()) {
                String at = queue.poll();
                int[] p = local.get(at);

                for (Side side : WALK) {
                    Edge e = bySide.get(at).get(side);
                    // An edge is handled once, from whichever end the walk reaches first.
                    if (e == null || done.contains(e)) continue;
                    String other = e.a().equals(at) && e.as() == side ? e.b() : e.a();
                    Side otherSide = e.a().equals(at) && e.as() == side ? e.bs() : e.as();

                    int nx = p[0] + side.dx;
                    int ny = p[1] + side.dy;
                    int[] otherAt = local.get(other);

                    // A bridge needs the other server unplaced and the neighbouring cell free.
                    if (otherAt == null && !placed.containsKey(other) && !taken.containsKey(key(nx, ny))) {
                        // Free cell: draw the line
                        local.put(other, new int[] { nx, ny });
                        taken.put(key(nx, ny), other);
                        queue.add(other);
                        bridges.add(new Bridge(at, other));
                    } else if (otherAt != null && otherAt[0] == nx && otherAt[1] == ny) {
                        // Already a tile away and in the right direction
                        bridges.add(new Bridge(at, other));
                    } else {
                        // Occupied square, or one the walk already left behind
                        stubs.add(new Stub(at, side, other));
                        stubs.add(new Stub(other, otherSide, at));
                    }
                    done.add(e);
                }
            }

            // Shifts the group so its top-left cell is (0, 0), then moves it right by offsetX.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int[] p : local.values()) {
                minX = Math.min(minX, p[0]);
                minY = Math.min(minY, p[1]);
                maxX = Math.max(maxX, p[0]);
                maxY = Math.max(maxY, p[1]);
            }
            for (Map.Entry<String, int[]> entry : local.entrySet()) {
                int[] p = new int[] {
                        entry.getValue()[0] - minX + offsetX,
                        entry.getValue()[1] - minY
                };
                placed.put(entry.getKey(), p);
                cells.add(new Cell(entry.getKey(), sizes.getOrDefault(entry.getKey(), 0), p[0], p[1]));
            }

            // A group spanning x -1..1 is three columns wide, so offsetX grows by 4: three columns
            // plus one gap.
            offsetX += (maxX - minX) + 2; // one empty column between unlinked groups
            rows = Math.max(rows, (maxY - minY) + 1);
        }

        // Row-major: top row first, then left to right.
        cells.sort(Comparator.comparingInt(Cell::y).thenComparingInt(Cell::x));
        // Drops the trailing gap column. For example, one group three wide leaves offsetX 4, so
        // cols is 3. No groups gives 0 columns and 0 rows.
        return new Result(cells, bridges, stubs, crossings, Math.max(0, offsetX - 1), rows);
    }

    /**
     * x fills the high 32 bits and y the low 32. y is masked so a negative y cannot sign-extend
     * over x. For example, (1, -1) packs to 0x00000001FFFFFFFF.
     */
    private static long key(int x, int y) {
        return ((long) x << 32) ^ (y & 0xffffffffL);
    }
}
