package com.tortavik.bsp_teleport.portal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Pure, side-effect-free analysis of a portal's shape. Given the core block
 * and a way to look up what occupies a block position, it works out:
 * <ul>
 *   <li>which blocks form the frame (frame blocks plus the core, if it lies
 *   in the frame's plane);</li>
 *   <li>the opening - the cells enclosed inside that frame.</li>
 * </ul>
 * The opening is found by flood-filling the frame's plane from a corner of
 * its padded bounding box; anything the flood cannot reach is sealed in, and
 * that sealed region <em>is</em> the opening.
 *
 * <p>Because it depends only on a {@link Lookup}, the whole algorithm is
 * unit-testable without a Minecraft world.</p>
 */
public final class PortalShape {
    /** What kind of thing occupies a block position, for shape purposes. */
    public enum Cell {
        /** Passable space. */
        AIR,
        /** A portal-frame block. */
        FRAME,
        /** The portal core itself. */
        CORE,
        /** A field block; counts as part of the opening. */
        FIELD,
        /** A door, trapdoor or gate; counts as part of the opening rather than a wall. */
        DOOR,
        /** Anything else: it blocks the opening if enclosed. */
        OTHER
    }

    /** Which axis the frame's plane runs along. */
    public enum Axis {
        /**
         * X means the plane runs along x at a fixed z. Z means it runs along z at a fixed x.
         */
        X, Z
    }

    /** Resolves the cell at a position; the world adapter supplies this. */
    public interface Lookup {
        Cell at(int x, int y, int z);
    }

    /** A block position, with relative offsets. */
    public record Pos(int x, int y, int z) {
        Pos offset(final int dx, final int dy, final int dz) {
            return new Pos(x + dx, y + dy, z + dz);
        }
    }

    /**
     * The result of a shape scan. On failure the sets are empty and
     * {@link #status} explains why; on success the bounds locate the frame.
     */
    public record Result(
            PortalStatus status,
            Axis axis,
            Set<Pos> frame,
            Set<Pos> opening,
            int minU, int maxU, int minY, int maxY,
            int fixed
    ) {
        /** Frame width along the plane, in blocks. */
        public int width() {
            // Bounds are inclusive, so minU 3 and maxU 6 give a width of 4. Failed results have an
            // empty frame and report 0.
            return frame.isEmpty() ? 0 : maxU - minU + 1;
        }

        /** Frame height, in blocks. */
        public int height() {
            return frame.isEmpty() ? 0 : maxY - minY + 1;
        }

        /**
         * Whether {@code pos} lies within the frame's bounding box, allowing
         * a one-block margin on every side.
         */
        public boolean touches(final Pos pos) {
            if (frame.isEmpty()) return false;
            // u is the coordinate along the plane and f the one across it. f may differ from fixed
            // by one block on either side.
            final int u = axis == Axis.X ? pos.x() : pos.z();
            final int f = axis == Axis.X ? pos.z() : pos.x();
            return Math.abs(f - fixed) <= 1
                    && u >= minU - 1 && u <= maxU + 1
                    && pos.y() >= minY - 1 && pos.y() <= maxY + 1;
        }
    }

    /**
     * These are the six face neighbours. Blocks touching only at an edge or corner are not joined
     * into one frame piece.
     */
    private static final int[][] SIDES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private PortalShape() {
    }

    /**
     * Scans the shape around a core.
     *
     * @param world     cell lookup
     * @param corePos   the core's own position
     * @param maxSpan   frame span limit along either plane axis
     * @param maxOpening opening area limit
     */
    public static Result scan(final Lookup world, final Pos corePos,
                              final int maxSpan, final int maxOpening) {
        // 1. Collect this core's frame piece: flood out through FRAME/CORE
        //    cells only, so it does not spread through FIELD blocks.
        final Set<Pos> seen = new HashSet<>();
        final Set<Pos> frame = new LinkedHashSet<>();
        int cores = 0;
        final Deque<Pos> queue = new ArrayDeque<>();
        queue.add(corePos);
        seen.add(corePos);
        // Caps the step-1 flood. With maxSpan 5 the limit is 7*7*2 = 98 seen positions before
        // TOO_BIG.
        final int budget = (maxSpan + 2) * (maxSpan + 2) * 2;
        while (!queue.isEmpty()) {
            final Pos pos = queue.poll();
            final Cell cell = world.at(pos.x(), pos.y(), pos.z());
            if (cell == Cell.CORE) {
                cores++;
            } else if (cell == Cell.FRAME) {
                frame.add(pos);
            } else {
                // Only the start position can get here, because neighbours are queued only when
                // they are FRAME or CORE. A start that is neither ends the flood with an empty
                // frame.
                continue;
            }
            if (seen.size() > budget) {
                return fail(PortalStatus.TOO_BIG);
            }
            for (final int[] side : SIDES) {
                final Pos next = pos.offset(side[0], side[1], side[2]);
                // Positions more than maxSpan+1 from the core on any axis are never looked up,
                // which keeps the flood inside a cube around the core.
                if (Math.abs(next.x() - corePos.x()) > maxSpan + 1
                        || Math.abs(next.y() - corePos.y()) > maxSpan + 1
                        || Math.abs(next.z() - corePos.z()) > maxSpan + 1) {
                    continue;
                }
                // seen also records rejected neighbours, so each position is looked up at most
                // once here.
                if (!seen.add(next)) continue;
                final Cell nc = world.at(next.x(), next.y(), next.z());
                if (nc == Cell.FRAME || nc == Cell.CORE) queue.add(next);
            }
        }

        // 2. More than one core in a piece is rejected.
        if (cores > 1) return fail(PortalStatus.TWO_CORES);
        // A core that touches no frame block ends up here.
        if (frame.isEmpty()) return fail(PortalStatus.NO_FRAME);

        // 3. The frame must lie in a single Z plane (axis X) or a single
        //    X plane (axis Z).
        final Set<Integer> xs = new HashSet<>();
        final Set<Integer> zs = new HashSet<>();
        for (final Pos pos : frame) {
            xs.add(pos.x());
            zs.add(pos.z());
        }
        // A frame that is a single vertical column fits both planes and encloses nothing.
        if (xs.size() == 1 && zs.size() == 1) return fail(PortalStatus.OPEN_FRAME);
        final Axis axis;
        final int fixed;
        if (zs.size() == 1) {
            axis = Axis.X;
            fixed = zs.iterator().next();
        } else if (xs.size() == 1) {
            axis = Axis.Z;
            fixed = xs.iterator().next();
        } else {
            return fail(PortalStatus.NOT_FLAT);
        }

        // 4. Rasterise the doorway ring (frame + this core) on the plane.
        final Set<Pos> ring = new LinkedHashSet<>(frame);
        // A core beside the plane still joins the piece, but it takes no part in the ring, the
        // bounds or the walls.
        final boolean coreInRing = (axis == Axis.X ? corePos.z() : corePos.x()) == fixed;
        if (coreInRing) ring.add(corePos);

        int minU = Integer.MAX_VALUE;
        int maxU = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (final Pos pos : ring) {
            final int u = axis == Axis.X ? pos.x() : pos.z();
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minY = Math.min(minY, pos.y());
            maxY = Math.max(maxY, pos.y());
        }
        // Measured on the ring, which may include the core. For example, a 5x6 ring fails when
        // maxSpan is 5.
        if (maxU - minU + 1 > maxSpan || maxY - minY + 1 > maxSpan) {
            return fail(PortalStatus.TOO_BIG);
        }

        // 5. Flood-fill from the corner of the bounding box padded by one cell.
        final int w = maxU - minU + 3;
        final int h = maxY - minY + 3;
        final boolean[][] wall = new boolean[w][h];
        final boolean[][] reached = new boolean[w][h];
        for (final Pos pos : ring) {
            final int u = axis == Axis.X ? pos.x() : pos.z();
            wall[u - minU + 1][pos.y() - minY + 1] = true;
        }
        final Deque<int[]> flood = new ArrayDeque<>();
        flood.add(new int[] {0, 0});
        reached[0][0] = true;
        // Steps are four-way only, so a gap between two diagonally touching ring cells does not
        // let the outside in.
        final int[][] four = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!flood.isEmpty()) {
            final int[] cell = flood.poll();
            for (final int[] dir : four) {
                final int u = cell[0] + dir[0];
                final int v = cell[1] + dir[1];
                if (u < 0 || v < 0 || u >= w || v >= h) continue;
                if (wall[u][v] || reached[u][v]) continue;
                reached[u][v] = true;
                flood.add(new int[] {u, v});
            }
        }

        // 6. Opening = interior cells the flood could not reach.
        final Set<Pos> opening = new LinkedHashSet<>();
        boolean blocked = false;
        // The padding rows and columns are skipped. Cells here are enclosed when they are neither
        // wall nor reached.
        for (int u = 1; u < w - 1; u++) {
            for (int v = 1; v < h - 1; v++) {
                if (wall[u][v] || reached[u][v]) continue;
                final int au = u + minU - 1;
                final int y = v + minY - 1;
                final Pos pos = axis == Axis.X ? new Pos(au, y, fixed) : new Pos(fixed, y, au);
                final Cell cell = world.at(pos.x(), pos.y(), pos.z());
                if (cell == Cell.AIR || cell == Cell.FIELD || cell == Cell.DOOR) {
                    // FIELD and DOOR cells are part of the opening, not a blockage.
                    opening.add(pos);
                } else {
                    blocked = true;
                }
            }
        }
        // The order matters. A single blocked cell reports BLOCKED even when other cells are open,
        // and OPEN_FRAME means the ring encloses nothing at all.
        if (opening.isEmpty() && !blocked) return fail(PortalStatus.OPEN_FRAME);
        if (blocked) return fail(PortalStatus.BLOCKED);
        // The area limit is checked after blockage, so a large opening that is also blocked
        // reports BLOCKED.
        if (opening.size() > maxOpening) return fail(PortalStatus.TOO_BIG);

        // Success returns NO_DESTINATION, the first frame-valid state. The result's frame is the
        // ring, which includes the core when it lies in the plane.
        return new Result(PortalStatus.NO_DESTINATION, axis, ring, opening,
                minU, maxU, minY, maxY, fixed);
    }

    private static Result fail(final PortalStatus status) {
        // The empty sets make width and height 0 and touches false, whatever the other fields
        // hold.
        return new Result(status, Axis.X, Set.of(), Set.of(), 0, 0, 0, 0, 0);
    }
}
