package com.tortavik.bsp_teleport.portal;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.api.event.TeleportStartEvent;
import com.tortavik.bsp_teleport.block.PortalCoreBlock;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.block.PortalDoorBlock;
import com.tortavik.bsp_teleport.block.PortalFieldBlock;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.registry.ModBlocks;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.teleport.HeldMoves;
import com.tortavik.bsp_teleport.teleport.NetworkSpawn;
import com.tortavik.bsp_teleport.teleport.PaidTrips;
import com.tortavik.bsp_teleport.teleport.RandomTeleport;
import com.tortavik.bsp_teleport.teleport.Rules;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.TeleportService;
import com.tortavik.bsp_teleport.teleport.Teleports;
import com.tortavik.bsp_teleport.util.Scheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The runtime half of portals.
 *
 * <p>Tracks every live {@link PortalCoreBlockEntity} (per world, per
 * position), fans block changes out to the right core, rescans shapes when
 * frames change, drives doors and fields, publishes rows into the shared
 * table, and takes players through them.
 */
public final class Portals {

    /** Cores by world then by position: world → (core position → core). */
    private static final Map<ResourceKey<Level>, Map<BlockPos, PortalCoreBlockEntity>> CORES =
            new HashMap<>();

    /** Every portal in the shared table, by row ID. */
    private static final Map<String, PortalRow> ROWS = new HashMap<>();

    /** Game time each player was last told something, so messages do not
     *  repeat every tick. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /** Per player, when each portal (by row ID) may be used again, in
     *  epoch milliseconds. */
    private static final Map<UUID, Map<String, Long>> COOLDOWNS = new HashMap<>();

    /** Positions players arrived or logged in at, so standing there is not
     *  a re-enter until they step away. */
    private static final Map<UUID, BlockPos> ARRIVED = new HashMap<>();

    /** Players whose payment is in flight. */
    private static final Set<UUID> PAYING = new HashSet<>();

    /** Cores whose doors are moving or whose cells are not all placed yet,
     *  so the tick advances only those. */
    private static final Set<PortalCoreBlockEntity> MOTION = new LinkedHashSet<>();

    /** Game ticks between periodic refreshes. */
    private static final int WATCH_TICKS = 100;

    /** Whether the saved rows have been checked once; only the first check
     *  loads chunks to look for their cores. */
    private static boolean ownRowsChecked;
    private static boolean refreshing;
    private static boolean refreshAgain;

    private Portals() {}

    public static void register(PortalCoreBlockEntity core) {
        ServerLevel level = (ServerLevel) core.m_58904_();
        CORES.computeIfAbsent(level.m_46472_(), d -> new HashMap<>())
                .put(core.m_58899_().m_7949_(), core);
        // Scan the opening on the next tick, if the core is still there.
        Scheduler.later(1, () -> {
            if (!core.m_58901_() && core.m_58904_() != null) rescan(core);
        });
    }

    public static void forget(PortalCoreBlockEntity core) {
        var map = CORES.get(((ServerLevel) core.m_58904_()).m_46472_());
        // remove(key, value) removes the entry only while it still maps to this core, so a
        // different core registered at the same position is kept.
        if (map != null) map.remove(core.m_58899_(), core);
        MOTION.remove(core);
    }

    /**
     * Settles the portal rows this server publishes against the blocks in
     * the world: rows whose world or core is gone are removed, and live
     * cores whose row is missing are published again.
     *
     * @param server       the host
     * @param ownRows      the rows of the table
     */
    public static void checkOwnRows(MinecraftServer server,
                                    Collection<PortalRow> ownRows) {
        // Only the first check after a server start may load chunks to find cores;
        // onServerStopping resets the flag.
        boolean firstWalk = !ownRowsChecked;
        ownRowsChecked = true;

        Set<String> kept = new HashSet<>();
        boolean removed = false;

        // The loop runs over a copy, so rows removed along the way do not disturb it. Every row's
        // ID goes into kept, including rows of other servers and rows removed here, so the second
        // loop does not republish them.
        for (PortalRow row : new ArrayList<>(ownRows)) {
            kept.add(row.id());
            // Rows of other servers are only recorded in kept; their cores cannot be checked from
            // here.
            if (!row.server().equalsIgnoreCase(TeleportConfig.serverName())) continue;

            ServerLevel level = TeleportService.levelOf(server, row.world());
            if (level == null) {
                forgetRow(server, row,
                        "its world " + row.world() + " does not exist here");
                removed = true;
                continue;
            }

            BlockPos pos = new BlockPos(row.x(), row.y(), row.z());
            // Unloaded chunks are only loaded on the first check; later
            // checks skip rows in them.
            if (!level.m_46805_(pos)) {
                if (!firstWalk) continue;
                level.m_46865_(pos);
            }
            if (!(level.m_7702_(pos) instanceof PortalCoreBlockEntity)) {
                forgetRow(server, row, "no Portal Core at " + row.world() + " "
                        + row.x() + ", " + row.y() + ", " + row.z());
                removed = true;
            }
        }

        // And the other way round: a live core whose row is not in the
        // table is published again.
        for (PortalCoreBlockEntity core : allCores()) {
            if (kept.contains(core.rowId())) continue;
            if (!(core.m_58904_() instanceof ServerLevel)) continue;
            // Clearing lastRow makes publish skip its sameAs shortcut, so the row is always
            // written.
            core.setLastRow(null);
            publish(core);
        }

        // Status refreshes run only when something was removed; publish triggers its own refresh.
        if (removed) destinationsChanged();
    }

    /**
     * Forget one row: gone from the table, the saved file and, when
     * enabled, the storage.
     */
    public static void forgetRow(MinecraftServer server, PortalRow row, String reason) {
        ROWS.remove(row.id());
        TeleportData.get(server).deletePortal(row.id());
        if (Storage.enabled()) Storage.portalDeleted(row.id());
        BSPTeleport.LOGGER.info("Removed portal row {} ({}): {}",
                row.name(), row.id(), reason);
    }

    /** Called when a player logs out, so their cooldowns and records do
     *  not outlive them. */
    public static void playerLeft(UUID player) {
        COOLDOWNS.remove(player);
        TOLD.remove(player);
        ARRIVED.remove(player);
        PAYING.remove(player);
    }

    /** Called when a core block is removed: clear the field it was
     *  drawing, forget it and delete its row. */
    public static void coreRemoved(ServerLevel level, PortalCoreBlockEntity core) {
        // The opening is cleared before forget, while the core's cells are still known.
        for (BlockPos p : core.opening()) clearCell(level, p);
        forget(core);
        MOTION.remove(core);
        String id = core.rowId();
        ROWS.remove(id);
        TeleportData.get(level.m_7654_()).deletePortal(id);
        if (Storage.enabled()) Storage.portalDeleted(id);
        destinationsChanged();
    }

    public static Collection<PortalCoreBlockEntity> cores(ServerLevel level) {
        var map = CORES.get(level.m_46472_());
        return map == null ? List.of() : new ArrayList<>(map.values());
    }

    private static List<PortalCoreBlockEntity> allCores() {
        List<PortalCoreBlockEntity> all = new ArrayList<>();
        for (var map : CORES.values()) all.addAll(map.values());
        return all;
    }

    /** The core whose opening contains the cell, if any. */
    @Nullable
    public static PortalCoreBlockEntity coreFor(ServerLevel level, BlockPos openingCell) {
        for (PortalCoreBlockEntity core : cores(level)) {
            if (core.opening().contains(openingCell)) return core;
        }
        return null;
    }

    /** The core with this row ID, if it is on this server. */
    @Nullable
    private static PortalCoreBlockEntity coreById(String rowId) {
        for (PortalCoreBlockEntity core : allCores()) {
            if (core.rowId().equals(rowId)) return core;
        }
        return null;
    }

    // ===== Shape =====

    /**
     * A block near a core changed. Find which cores could be touched and
     * rescan them: cores whose shape touches the cell, plus every core
     * reached by walking connected frame blocks from it.
     */
    public static void changed(ServerLevel level, BlockPos pos) {
        Set<PortalCoreBlockEntity> todo = new LinkedHashSet<>();

        var here = new PortalShape.Pos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        for (PortalCoreBlockEntity core : cores(level)) {
            if (core.shape() != null && core.shape().touches(here)) todo.add(core);
        }

        walkForCores(level, pos, todo);

        todo.forEach(Portals::rescan);
    }

    /**
     * Breadth-first through connected frame and core blocks, within a
     * bound around the start derived from the maximum portal size,
     * collecting every core found.
     */
    private static void walkForCores(
            ServerLevel level, BlockPos start, Set<PortalCoreBlockEntity> out) {
        // The walk is bounded twice: neighbours more than max + 1 blocks from the start on any
        // axis are skipped, and it stops once limit positions have been seen. With the default
        // maxSize of 24, span is 26 and limit is 26 * 26 * 2 = 1352.
        int max = maxSize();
        int span = max + 2;
        int limit = span * span * 2;

        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);

        while (!queue.isEmpty() && seen.size() <= limit) {
            BlockPos p = queue.poll();
            BlockState s = level.m_8055_(p);

            boolean frame = s.m_60713_(ModBlocks.PORTAL_FRAME.get());
            // The start cell is always expanded, even when it is no longer frame (for example a
            // frame block that was just broken), so the cores on each side of it are still
            // reached. Other cells that are not frame end the walk at that point.
            if (s.m_60713_(ModBlocks.PORTAL_CORE.get())
                    && level.m_7702_(p) instanceof PortalCoreBlockEntity core) {
                out.add(core);
            } else if (!frame && !p.equals(start)) {
                continue;    // anything but frame stops the walk
            }

            for (Direction d : Direction.values()) {
                BlockPos n = p.m_121945_(d);
                if (Math.abs(n.m_123341_() - start.m_123341_()) > max + 1
                        || Math.abs(n.m_123342_() - start.m_123342_()) > max + 1
                        || Math.abs(n.m_123343_() - start.m_123343_()) > max + 1) continue;
                // Each position is queued at most once. Only frame and core neighbours are queued,
                // so air, field and door cells never spread the walk.
                if (!seen.add(n)) continue;
                BlockState ns = level.m_8055_(n);
                if (ns.m_60713_(ModBlocks.PORTAL_FRAME.get()) || ns.m_60713_(ModBlocks.PORTAL_CORE.get())) {
                    queue.add(n);
                }
            }
        }
    }

    /**
     * Scan a core's shape and reconcile the field with it.
     *
     * <p>Cells that were part of the old opening and are not part of the
     * new one are <strong>cleared</strong>.
     */
    public static void rescan(PortalCoreBlockEntity core) {
        ServerLevel level = (ServerLevel) core.m_58904_();
        BlockPos at = core.m_58899_();

        PortalShape.Result result = PortalShape.scan(lookup(level),
                new PortalShape.Pos(at.m_123341_(), at.m_123342_(), at.m_123343_()),
                maxSize(), maxOpening());

        Set<BlockPos> opening = new LinkedHashSet<>();
        if (result.status().frameOk()) {
            for (PortalShape.Pos p : result.opening()) {
                opening.add(new BlockPos(p.x(), p.y(), p.z()));
            }
        }

        // Clear cells that are leaving the opening.
        for (BlockPos p : core.opening()) {
            if (!opening.contains(p)) clearCell(level, p);
        }

        core.setScan(result, opening, result.status());

        // A good frame takes its status from its destinations; a bad one
        // keeps the shape's status.
        PortalStatus status = result.status().frameOk()
                ? destinationStatus(core) : result.status();
        core.setScan(result, opening, status);
        // doorsChanged and publish run last, because both read the opening, segments, status and
        // power that were just set.
        core.setPowered(level.m_276867_(at));
        core.setSegments(segmentsOf(opening, result.axis() == PortalShape.Axis.X));
        doorsChanged(core);
        publish(core);
    }

    /**
     * Bring the core in line with its destinations without rescanning the
     * frame: rescan only when the destination status changed, otherwise
     * just reapply the doors.
     */
    private static void refresh(PortalCoreBlockEntity core) {
        PortalShape.Result shape = core.shape();
        if (shape == null || !shape.status().frameOk()) return;

        // A changed destination status goes through a full rescan so the status, doors and row are
        // all set again together. Otherwise only the doors are reapplied.
        if (destinationStatus(core) != core.status()) {
            rescan(core);
            return;
        }

        doorsChanged(core);
    }

    /** Cut the opening into runs of adjacent cells, row by row. */
    static List<PortalCoreBlockEntity.Segment> segmentsOf(
            Set<BlockPos> opening, boolean alongX) {
        // Cells are grouped by y and sorted along the plane, and a run is split wherever two
        // neighbours are not consecutive. For example, cells at u = 3, 4 and 6 in row y = 64 give
        // two segments: [3, 4] and [6].
        Map<Integer, List<BlockPos>> rows = new HashMap<>();
        for (BlockPos p : opening) {
            rows.computeIfAbsent(p.m_123342_(), y -> new ArrayList<>()).add(p);
        }

        List<Integer> ys = new ArrayList<>(rows.keySet());
        ys.sort(null);

        List<PortalCoreBlockEntity.Segment> out = new ArrayList<>();
        for (int y : ys) {
            List<BlockPos> row = rows.get(y);
            row.sort(Comparator.comparingInt(p -> alongX ? p.m_123341_() : p.m_123343_()));

            List<BlockPos> run = new ArrayList<>();
            for (BlockPos p : row) {
                int u = alongX ? p.m_123341_() : p.m_123343_();
                if (!run.isEmpty()) {
                    BlockPos last = run.get(run.size() - 1);
                    int lu = alongX ? last.m_123341_() : last.m_123343_();
                    if (u != lu + 1) {
                        out.add(new PortalCoreBlockEntity.Segment(y, List.copyOf(run)));
                        run = new ArrayList<>();
                    }
                }
                run.add(p);
            }
            if (!run.isEmpty()) out.add(new PortalCoreBlockEntity.Segment(y, List.copyOf(run)));
        }
        return out;
    }

    // ===== Doors =====

    /**
     * Apply the door state to the opening, and keep the core in the
     * ticking set while its doors move or cells are still unplaced.
     */
    public static void doorsChanged(PortalCoreBlockEntity core) {
        if (core.m_58901_() || !(core.m_58904_() instanceof ServerLevel level)) return;

        // A core without doors must not keep a half-open door state, so its progress is reset to 0
        // here.
        if (!core.hasDoors() && core.doorProgress() != 0) {
            core.stepDoors(0);
        }

        boolean moving = core.doorsMoving();
        // The start sound plays only when the core first enters MOTION, so it sounds once per
        // movement and not on every call.
        if (moving && !MOTION.contains(core)) {
            level.m_5594_(null, core.m_58899_(), SoundEvents.f_12312_,
                    SoundSource.BLOCKS, 0.6f, 0.7f);
        }

        // The core leaves MOTION only when every door cell was placed and the doors have stopped.
        // A player blocking a cell keeps it ticking so the placement is tried again.
        if (applyCells(core) && !moving) {
            MOTION.remove(core);
        } else {
            MOTION.add(core);
        }
    }

    /**
     * Advance one core's doors a step towards their target, at most once
     * every two game ticks.
     */
    private static void tickDoors(PortalCoreBlockEntity core) {
        if (core.m_58901_() || !(core.m_58904_() instanceof ServerLevel level)) {
            MOTION.remove(core);
            return;
        }

        int target = core.doorTarget();
        int progress = core.doorProgress();

        if (progress != target) {
            // Doors move at most one step per two game ticks, counted from the last door change. A
            // door with progress 0 and target 3 therefore needs at least 6 ticks to close fully.
            long since = level.m_46467_() - core.doorChangedAtOrZero();
            if (since >= PortalCoreBlockEntity.STEP_TICKS) {
                progress += progress < target ? 1 : -1;
                core.stepDoors(progress);
                // The end sound depends on the target: one sound at pitch 0.8 when the doors reach
                // 0, another at pitch 0.6 for any other target.
                if (progress == target) {
                    level.m_5594_(null, core.m_58899_(),
                            target == 0 ? SoundEvents.f_12311_
                                    : SoundEvents.f_12055_,
                            SoundSource.BLOCKS, 0.6f, target == 0 ? 0.8f : 0.6f);
                }
            }
        }

        boolean allPlaced = applyCells(core);
        // Once settled, the row is published so the table shows the final door state.
        if (allPlaced && core.doorProgress() == target) {
            MOTION.remove(core);
            publish(core);
        }
    }

    /**
     * Which cell each door covers, and what it shows. The left door fills
     * a segment from its start, the right door from its end.
     */
    private static Map<BlockPos, PortalDoorBlock.Part> doorCells(PortalCoreBlockEntity core) {
        Map<BlockPos, PortalDoorBlock.Part> out = new HashMap<>();
        int p = core.doorProgress();
        // Rendered doors hide the door blocks themselves.
        boolean hidden = core.doorStyle() == PortalCoreBlockEntity.DoorStyle.RENDERED;

        for (PortalCoreBlockEntity.Segment seg : core.segments()) {
            int n = seg.size();
            // The left door covers cells 0 to left - 1, with its edge at left - 1. The right door
            // covers n - right to n - 1, with its edge at n - right. For n = 5, left = 2 and right
            // = 2, cells 0 and 1 and cells 3 and 4 are door, and cell 2 stays open. If the two
            // doors overlap, the right door's entry wins, because it is written second.
            int left = seg.leftCells(p);
            int right = seg.rightCells(p);

            for (int i = 0; i < left; i++) {
                out.put(seg.cells().get(i), hidden ? PortalDoorBlock.Part.HIDDEN
                        : i == left - 1 ? PortalDoorBlock.Part.EDGE_LEFT
                        : PortalDoorBlock.Part.BODY);
            }
            for (int i = n - right; i < n; i++) {
                out.put(seg.cells().get(i), hidden ? PortalDoorBlock.Part.HIDDEN
                        : i == n - right ? PortalDoorBlock.Part.EDGE_RIGHT
                        : PortalDoorBlock.Part.BODY);
            }
        }
        return out;
    }

    /**
     * Make the opening's blocks match what the core wants: doors where
     * they are, field or air elsewhere. Returns {@code false} when a door
     * cell could not be placed because a player stands in it.
     */
    private static boolean applyCells(PortalCoreBlockEntity core) {
        ServerLevel level = (ServerLevel) core.m_58904_();
        PortalShape.Result shape = core.shape();
        if (shape == null) return true;

        Direction.Axis axis = shape.axis() == PortalShape.Axis.X ? Direction.Axis.X : Direction.Axis.Z;
        Map<BlockPos, PortalDoorBlock.Part> doors = core.hasDoors()
                ? doorCells(core) : Map.of();
        boolean lit = core.lit();
        boolean allPlaced = true;

        for (BlockPos p : core.opening()) {
            PortalDoorBlock.Part part = doors.get(p);
            if (part != null) {
                var want = ModBlocks.PORTAL_DOOR.get().m_49966_()
                        .m_61124_(PortalDoorBlock.AXIS, axis)
                        .m_61124_(PortalDoorBlock.PART, part);
                var have = level.m_8055_(p);
                if (have.equals(want)) continue;
                // A field block in a door cell is removed before the player check, so the field is
                // gone even when the door cannot be placed yet.
                if (have.m_60713_(ModBlocks.PORTAL_FIELD.get())) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                }
                if (!level.m_45976_(Player.class, new AABB(p)).isEmpty()) {
                    // A player stands here: retry on a later pass.
                    allPlaced = false;
                    continue;
                }
                // Only air or an existing door block is replaced with a door. Any other block in
                // the cell is left alone, and this still counts as placed.
                if (have.m_60795_() || have.m_60713_(ModBlocks.PORTAL_DOOR.get())) {
                    level.m_7731_(p, want, 3);
                }
                continue;
            }

            if (lit) {
                placeField(level, p, axis, core.colour());
            } else {
                clearCell(level, p);
            }
        }

        return allPlaced;
    }

    private static void placeField(ServerLevel level, BlockPos p, Direction.Axis axis,
                                   PortalColour colour) {
        var want = ModBlocks.PORTAL_FIELD.get().m_49966_()
                .m_61124_(PortalFieldBlock.AXIS, axis)
                .m_61124_(PortalFieldBlock.COLOUR, colour);
        var have = level.m_8055_(p);
        if (have.equals(want)) return;
        // Only air, field or door cells are replaced, so a block that someone put into the opening
        // is not overwritten.
        if (have.m_60795_() || have.m_60713_(ModBlocks.PORTAL_FIELD.get())
                || have.m_60713_(ModBlocks.PORTAL_DOOR.get())) {
            level.m_7731_(p, want, 3);
        }
    }

    private static void clearCell(ServerLevel level, BlockPos p) {
        var have = level.m_8055_(p);
        // Only this mod's field and door blocks are removed. Anything else in the cell stays.
        if (have.m_60713_(ModBlocks.PORTAL_FIELD.get()) || have.m_60713_(ModBlocks.PORTAL_DOOR.get())) {
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static PortalShape.Lookup lookup(ServerLevel level) {
        return (x, y, z) -> {
            BlockState s = level.m_8055_(new BlockPos(x, y, z));
            // The order matters only for readability: each block matches at most one of these
            // types. Any non-air block that is not a portal block counts as OTHER.
            if (s.m_60713_(ModBlocks.PORTAL_FRAME.get())) return PortalShape.Cell.FRAME;
            if (s.m_60713_(ModBlocks.PORTAL_CORE.get())) return PortalShape.Cell.CORE;
            if (s.m_60713_(ModBlocks.PORTAL_FIELD.get())) return PortalShape.Cell.FIELD;
            if (s.m_60713_(ModBlocks.PORTAL_DOOR.get())) return PortalShape.Cell.DOOR;
            return s.m_60795_() ? PortalShape.Cell.AIR : PortalShape.Cell.OTHER;
        };
    }

    // ===== The shared table =====

    /** Every portal published anywhere. */
    public static Collection<PortalRow> rows() {
        // With storage the held table is used; otherwise the saved file is
        // the table.
        if (Storage.enabled()) return new ArrayList<>(ROWS.values());
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(
                TeleportData.get(server).portals());
    }

    /**
     * Take a full snapshot from the hosted table, replacing what was
     * held, then check this server's rows and add back the rows of the
     * live cores.
     */
    public static void replaceRows(List<PortalRow> rows) {
        ROWS.clear();
        for (PortalRow r : rows) ROWS.put(r.id(), r);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) checkOwnRows(server, rows);
        // The snapshot may not contain the rows of this server's live cores yet, so their last
        // published rows are put back over it.
        for (PortalCoreBlockEntity core : allCores()) {
            PortalRow mine = core.lastRow();
            if (mine != null) ROWS.put(mine.id(), mine);
        }
        destinationsChanged();
    }

    /**
     * Re-check every portal's destinations against the table.
     *
     * <p>Calls made while a refresh runs request another pass instead;
     * at most three passes are made.
     */
    public static void destinationsChanged() {
        // A call made during a refresh (refresh leads to rescan, then publish, then back here)
        // only asks for another pass, so the refresh does not recurse. Passes stop when nothing
        // asks again, or after the third pass.
        if (refreshing) {
            refreshAgain = true;
            return;
        }
        refreshing = true;
        int passes = 0;
        try {
            do {
                refreshAgain = false;
                for (PortalCoreBlockEntity core : allCores()) refresh(core);
            } while (refreshAgain && ++passes < 3);
        } finally {
            // The flag is reset in finally, so an exception in one pass does not block every later
            // refresh.
            refreshing = false;
        }
    }

    /** Write this core's current state into the table. No-ops when the row
     *  has not changed. */
    public static void publish(PortalCoreBlockEntity core) {
        ServerLevel level = (ServerLevel) core.m_58904_();

        // A new core still carrying the default name gets the next
        // numbered name.
        if (core.createdMs() == 0L && "Portal".equals(core.name())) {
            core.setName(nextName());
        }

        core.markCreated(System.currentTimeMillis());

        PortalRow row = rowOf(core);
        // Returning early when the row is unchanged is what lets destinationsChanged settle.
        // Without it, each publish would request another refresh pass.
        if (row.sameAs(core.lastRow())) return;
        core.setLastRow(row);

        TeleportData.get(level.m_7654_()).setPortal(row);
        ROWS.put(row.id(), row);
        if (Storage.enabled()) Storage.portalSaved(row);
        destinationsChanged();
    }

    private static PortalRow rowOf(PortalCoreBlockEntity core) {
        ServerLevel level = (ServerLevel) core.m_58904_();
        BlockPos p = core.m_58899_();
        PortalShape.Result shape = core.shape();
        boolean frameOk = shape != null && shape.status().frameOk();

        return new PortalRow(
                core.rowId(),
                TeleportConfig.serverName(),
                level.m_46472_().m_135782_().toString(),
                p.m_123341_(), p.m_123342_(), p.m_123343_(),
                core.name(),
                core.destinations(),
                core.arriveOnly(),
                frameOk ? exitOf(core) : null,
                frameOk,
                core.colour().m_7912_(),
                core.status().name(),
                core.doorWord(),
                core.createdMs(), core.warmupSeconds());
    }

    /** Where a player lands when arriving through this portal: one block
     *  in front of the opening. */
    @Nullable
    static Destination exitOf(PortalCoreBlockEntity core) {
        return sideOf(core, 1);
    }

    /**
     * A spot beside the opening, {@code steps} blocks out along the
     * portal's normal: positive in front, negative behind.
     */
    @Nullable
    private static Destination sideOf(PortalCoreBlockEntity core, int steps) {
        PortalShape.Result shape = core.shape();
        if (shape == null || !shape.status().frameOk() || core.opening().isEmpty()) return null;

        boolean alongX = shape.axis() == PortalShape.Axis.X;

        // Bounds of the opening along the plane, and its floor.
        int minU = Integer.MAX_VALUE;
        int maxU = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        for (BlockPos p : core.opening()) {
            int u = alongX ? p.m_123341_() : p.m_123343_();
            minU = Math.min(minU, u); maxU = Math.max(maxU, u);
            minY = Math.min(minY, p.m_123342_());
        }

        // The core's facing gives the normal unless it lies in the plane.
        Direction facing = core.m_58900_().m_61143_(PortalCoreBlock.FACING);
        // The normal is the core's facing unless that facing lies in the opening's plane. In that
        // case it falls back to SOUTH for an opening along X and EAST for one along Z.
        Direction normal = facing.m_122434_() != (alongX ? Direction.Axis.X : Direction.Axis.Z)
                ? facing
                : (alongX ? Direction.SOUTH : Direction.EAST);

        // The centre is measured across whole blocks. For an opening from u = 10 to 12 it is (10 +
        // 12 + 1) / 2.0 = 11.5, the middle of the three blocks. Across the plane the spot is the
        // block centre, fixed + 0.5, moved by steps along the normal; with normal SOUTH and steps
        // 1 that is fixed + 1.5 on z.
        double centre = (minU + maxU + 1) / 2.0;
        // The landing height is the lowest y in the opening, so the player stands on the opening's
        // floor.
        double x = alongX ? centre : shape.fixed() + 0.5 + normal.m_122429_() * steps;
        double z = alongX ? shape.fixed() + 0.5 + normal.m_122431_() * steps : centre;
        ServerLevel level = (ServerLevel) core.m_58904_();
        // The yaw follows the normal in front of the portal and its opposite behind it, so the
        // player faces away from the portal on either side.
        float yaw = (steps > 0 ? normal : normal.m_122424_()).m_122435_();
        return new Destination(
                TeleportConfig.serverName(), level.m_46472_().m_135782_().toString(),
                x, minY, z, yaw, 0f, "", -1);
    }

    // ===== Status =====

    /** READY if any of this core's destinations is ready, otherwise the
     *  highest-ordinal status among them. */
    public static PortalStatus destinationStatus(PortalCoreBlockEntity core) {
        // Links that have a partner are rewritten before any status is read, so they are judged as
        // PORTAL destinations.
        convertLinks(core);
        List<PortalDestination> list = core.destinations();
        // The order of PortalStatus matters: when nothing is READY, the constant with the highest
        // ordinal wins, so reordering the constants changes which status a portal shows.
        if (list.isEmpty()) return PortalStatus.NO_DESTINATION;
        PortalStatus best = null;
        for (PortalDestination d : list) {
            PortalStatus st = entryStatus(core, d);
            if (st == PortalStatus.READY) return st;
            if (best == null || st.ordinal() > best.ordinal()) best = st;
        }
        return best;
    }

    /**
     * What one destination implies for its portal's field. Server access
     * is not considered here.
     */
    public static PortalStatus entryStatus(PortalCoreBlockEntity core, PortalDestination d) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        switch (d.kind()) {
            case NONE:
                return PortalStatus.NO_DESTINATION;
            case WARP:
            case PORTAL_WARP: {
                Warp warp = server == null ? null
                        : TeleportData.get(server).warp(d.target());
                if (warp == null) return PortalStatus.MISSING;
                return PlayerDirectory.isOnline(warp.position().server())
                        ? PortalStatus.READY : PortalStatus.DOWN;
            }
            case RANDOM:
                // An empty target, or one equal to this server's name, means a random spot on this
                // server.
                if (d.target().isEmpty() || d.target().equals(TeleportConfig.serverName())) {
                    return RandomTeleport.enabled() ? PortalStatus.READY : PortalStatus.MISSING;
                }
                return PlayerDirectory.isOnline(d.target()) ? PortalStatus.READY : PortalStatus.DOWN;
            case POSITION:
                if (d.position() == null) return PortalStatus.MISSING;
                return PlayerDirectory.isOnline(d.position().server())
                        ? PortalStatus.READY : PortalStatus.DOWN;
            case PORTAL: {
                PortalRow other = rowById(d.target());
                if (other == null) return PortalStatus.MISSING;
                if (!other.frameOk() || other.exit() == null) return PortalStatus.WAITING;
                return PlayerDirectory.isOnline(other.server())
                        ? PortalStatus.READY : PortalStatus.DOWN;
            }
            case BACK:
                return PortalStatus.READY;
            case LINK: {
                if (d.target().isEmpty()) return PortalStatus.MISSING;
                // Only the two oldest rows that carry a link ID own it. A third core with the same
                // link gets LINK_IN_USE.
                List<PortalRow> owners = linkOwners(d.target(), core);
                boolean mine = owners.stream().anyMatch(r -> r.id().equals(core.rowId()));
                if (!mine) return PortalStatus.LINK_IN_USE;
                PortalRow partner = owners.stream().filter(r -> !r.id().equals(core.rowId())).findFirst().orElse(null);
                if (partner == null || !partner.frameOk()) return PortalStatus.WAITING;
                return PlayerDirectory.isOnline(partner.server())
                        ? PortalStatus.READY : PortalStatus.DOWN;
            }
            default:
                return PortalStatus.NO_DESTINATION;
        }
    }

    /** Rewrite links that have a partner into a Portal destination aimed at
     *  that partner, keeping the label. */
    private static void convertLinks(PortalCoreBlockEntity core) {
        List<PortalDestination> list = core.destinations();
        List<PortalDestination> out = null;
        for (int i = 0; i < list.size(); i++) {
            PortalDestination d = list.get(i);
            if (!d.isLink() || d.target().isEmpty()) continue;
            PortalRow partner = partnerOf(core, d.target());
            if (partner == null) continue;
            // The list is copied only once the first link is actually converted. When nothing
            // changes, the destinations are left untouched and nothing is logged.
            if (out == null) out = new ArrayList<>(list);
            out.set(i, PortalDestination.portal(partner.id()).withLabel(d.label()));
        }
        if (out != null) {
            core.setDestinations(out);
            BSPTeleport.LOGGER.info("Portal {} converted its link to a Portal destination", core.name());
        }
    }

    /**
     * The rows that own this link: the two created first, this core
     * included.
     */
    private static List<PortalRow> linkOwners(String linkId, PortalCoreBlockEntity core) {
        Map<String, PortalRow> byId = new HashMap<>();
        for (PortalRow r : rows()) {
            if (r.linkId().equals(linkId)) byId.put(r.id(), r);
        }
        // This core's own row, built on the spot when the published one
        // does not carry this link yet.
        PortalRow mine = core.lastRow();
        if (mine == null || !mine.linkId().equals(linkId)) {
            long created = core.createdMs() == 0L ? System.currentTimeMillis() : core.createdMs();
            mine = new PortalRow(core.rowId(), TeleportConfig.serverName(), "",
                    0, 0, 0, core.name(), core.destinations(), core.arriveOnly(),
                    null, false, "", "", "", created,
                    core.warmupSeconds());
        }
        byId.put(mine.id(), mine);
        List<PortalRow> sorted = new ArrayList<>(byId.values());
        // Ties on creation time are broken by ID, so every server picks the same two owners.
        sorted.sort(Comparator.comparingLong(PortalRow::createdMs)
                .thenComparing(PortalRow::id));
        return sorted.size() > 2 ? sorted.subList(0, 2) : sorted;
    }

    @Nullable
    private static PortalRow partnerOf(PortalCoreBlockEntity core, String linkId) {
        List<PortalRow> owners = linkOwners(linkId, core);
        if (owners.stream().noneMatch(r -> r.id().equals(core.rowId()))) return null;
        return owners.stream()
                .filter(r -> !r.id().equals(core.rowId()))
                .findFirst().orElse(null);
    }

    // ===== Readouts =====

    /** What a destination calls itself, from the data alone. */
    public static Component ownName(PortalDestination d) {
        return switch (d.kind()) {
            case WARP, PORTAL_WARP -> Component.m_237113_(d.target());
            case RANDOM -> d.target().isEmpty() || d.target().equals(TeleportConfig.serverName())
                    ? Component.m_237115_("message.bsp_teleport.portal.random_here")
                    : Component.m_237110_("message.bsp_teleport.portal.random_on", d.target());
            case POSITION -> d.position() == null ? Component.m_237113_("?")
                    : Component.m_237110_("message.bsp_teleport.portal.position_at",
                            (int) Math.floor(d.position().x()),
                            (int) Math.floor(d.position().y()),
                            (int) Math.floor(d.position().z()));
            case PORTAL -> {
                PortalRow other = rowById(d.target());
                yield other == null ? Component.m_237115_("message.bsp_teleport.portal.portal_gone")
                        : Component.m_237113_(other.name());
            }
            case BACK -> Component.m_237115_("message.bsp_teleport.portal.back_name");
            case LINK -> Component.m_237113_("link " + d.target());
            default -> Component.m_237113_("-");
        };
    }

    /** A one-line summary of a destination list. */
    public static String summary(List<PortalDestination> list) {
        if (list.isEmpty()) return "-";
        if (list.size() == 1) return list.get(0).describe();
        StringBuilder sb = new StringBuilder(list.size() + " destinations: ");
        // At most two labels are listed by name. Four destinations give "4 destinations: A, B,
        // +2".
        for (int i = 0; i < Math.min(2, list.size()); i++) {
            sb.append(i > 0 ? ", " : "").append(labelOf(list.get(i)).getString());
        }
        if (list.size() > 2) sb.append(", +").append(list.size() - 2);
        return sb.toString();
    }

    /**
     * What a destination calls itself to a player: its label if it has
     * one, otherwise its own name.
     */
    public static Component labelOf(PortalDestination d) {
        return d.label().isEmpty() ? ownName(d) : Component.m_237113_(d.label());
    }

    /** The server a destination lands on, or empty when unknown. */
    private static String serverOf(PortalDestination d) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return switch (d.kind()) {
            case WARP, PORTAL_WARP -> {
                Warp warp = server == null ? null
                        : TeleportData.get(server).warp(d.target());
                yield warp == null ? "" : warp.position().server();
            }
            case RANDOM -> d.target();
            case POSITION -> d.position() == null ? "" : d.position().server();
            case PORTAL -> {
                PortalRow other = rowById(d.target());
                yield other == null ? "" : other.server();
            }
            default -> "";
        };
    }

    // ===== Walking in =====

    /**
     * A player touched a cell of a portal's opening.
     *
     * <p>With one destination the player travels straight away; with
     * several, the usable ones are offered in a chooser, or taken
     * directly when only one is usable.
     */
    public static void touched(ServerLevel level, BlockPos pos, ServerPlayer player) {
        PortalCoreBlockEntity core = coreFor(level, pos);
        // A player who is choosing, warming up, departing or paying is ignored, so standing in the
        // field does not start a second trip.
        if (core == null || PortalChooser.isChoosing(player)
                || PortalWarmup.isWarming(player)
                || TeleportService.isDeparting(player)
                || PAYING.contains(player.m_20148_())) return;

        // Still standing where they arrived: not a new entry.
        UUID id = player.m_20148_();
        BlockPos landing = ARRIVED.get(id);
        // The 4.0 threshold here matches the one used by stepOut and the periodic cleanup of
        // ARRIVED.
        if (landing != null && landing.m_123331_(player.m_20183_()) <= 4.0) return;

        if (!core.lit()) {
            tell(player, "portal.not_ready");
            return;
        }

        if (core.arriveOnly()) {
            tell(player, "portal.arrive_only");
            return;
        }

        long now = System.currentTimeMillis();
        Long until = COOLDOWNS.computeIfAbsent(id, k -> new HashMap<>()).get(core.rowId());
        if (until != null && until > now) {
            // Rounded up to whole seconds: 1 ms left shows as 1 s, 1000 ms as 1 s, and 1001 ms as
            // 2 s.
            tell(player, "portal.cooldown", (until - now + 999) / 1000);
            return;
        }

        long thief = BspCore.thiefBlockLeft(player);
        if (thief > 0L) {
            tell(player, "blocked_thief", thief);
            return;
        }

        List<PortalDestination> list = core.destinations();
        // With zero or one destination there is no menu. The portal's own rules are checked later,
        // in go.
        if (list.size() <= 1) {
            travel(core, player, core.destination());
            return;
        }

        // The portal's own rules first, before any menu is shown.
        AccessChecks.Result rules = AccessChecks.evaluate(
                player, core.rules(), AccessGrant.Kind.PORTAL, core.name());
        if (!rules.ok()) {
            if (!rules.refusal().getString().isEmpty()) {
                player.m_5661_(rules.refusal(), true);
            }
            startCooldown(player, core, 3);
            return;
        }

        List<PortalChooser.Candidate> candidates = new ArrayList<>();
        List<PortalChoice.Option> options = new ArrayList<>();
        int usable = 0;
        PortalDestination only = null;
        Component firstReason = null;
        for (int i = 0; i < list.size(); i++) {
            PortalDestination d = list.get(i);
            PortalStatus st = entryStatus(core, d);
            String server = serverOf(d);
            Component down = st == PortalStatus.READY ? null : Component.m_237115_(st.key());

            // BACK is judged from the player's own back position.
            if (d.isBack()) {
                down = backRefusal(player);
                server = backServer(player);
            }

            if (down == null) {
                down = warpClosed(player, d);
                if (down != null && firstReason == null) firstReason = down;
            }

            PortalChoice.State state;
            Component detail;
            if (down != null) {
                state = PortalChoice.State.DOWN;
                detail = down;
            } else if (!server.isEmpty() && !AccessService.mayEnter(player, server)) {
                state = PortalChoice.State.DENIED;
                TokenAssignment token = AccessService.tokenFor(
                        player.f_8924_, AccessGrant.Kind.SERVER, server);
                detail = token == null
                        ? Component.m_237110_("message.bsp_teleport.portal.needs_access", server)
                        : Component.m_237110_("message.bsp_teleport.portal.needs_access_token",
                                server, "Access Token " + TokenAssignment.roman(token.token()));
                if (firstReason == null) firstReason = detail;
            } else if (d.isBack()) {
                state = PortalChoice.State.OK;
                detail = server.isEmpty()
                        ? Component.m_237115_("message.bsp_teleport.portal.back_detail")
                        : Component.m_237110_("message.bsp_teleport.portal.back_detail_on",
                                server);
                usable++;
                // only keeps the last usable destination; it is used only when exactly one is
                // usable.
                only = d;
            } else {
                state = PortalChoice.State.OK;
                detail = server.isEmpty()
                        ? ownName(d)
                        : Component.m_237110_("message.bsp_teleport.portal.leads_to",
                                ownName(d), server);
                usable++;
                only = d;
            }

            candidates.add(new PortalChooser.Candidate(i, d, state));
            options.add(new PortalChoice.Option(i, labelOf(d), detail, state, d.isBack()));
        }

        // With nothing usable, the first specific reason is shown and a 3 second cooldown is set.
        // Without a reason only a message is shown, and no cooldown.
        if (usable == 0) {
            if (firstReason != null) {
                player.m_5661_(firstReason, true);
                startCooldown(player, core, 3);
            } else {
                tell(player, "portal.not_answering");
            }
        } else if (usable == 1) {
            travel(core, player, only);
        } else {
            PortalChooser.start(player, core, candidates,
                    new PortalChoice(Component.m_237113_(core.name()), options));
        }
    }

    /**
     * Why a warp destination is closed to this player right now, or
     * {@code null} when it is not a warp or is open.
     */
    @Nullable
    static Component warpClosed(ServerPlayer player, PortalDestination d) {
        if (d.kind() != PortalDestination.Kind.WARP
                && d.kind() != PortalDestination.Kind.PORTAL_WARP) return null;
        Warp warp = TeleportData.get(player.f_8924_).warp(d.target());
        return warp == null ? null
                : AccessChecks.closedNow(player, AccessRule.parseList(warp.rules()));
    }

    /** Exposes {@link #warpClosed} for tests. */
    @Nullable
    public static Component warpClosedForTest(ServerPlayer player, PortalDestination d) {
        return warpClosed(player, d);
    }

    /** Travel through a portal without a warmup hold. */
    static void travel(PortalCoreBlockEntity core, ServerPlayer player, PortalDestination d) {
        travel(core, player, d, null);
    }

    /**
     * Travel through a portal to one destination, optionally carrying on
     * a warmup hold.
     */
    public static void travel(PortalCoreBlockEntity core, ServerPlayer player,
                              PortalDestination d, @Nullable PortalWarmup.Hold hold) {
        switch (d.kind()) {
            case WARP, PORTAL_WARP: {
                Warp warp = TeleportData.get(player.f_8924_).warp(d.target());
                if (warp == null) {
                    tell(player, "portal.not_answering");
                    return;
                }
                Component closed = warpClosed(player, d);
                if (closed != null) {
                    player.m_5661_(closed, true);
                    startCooldown(player, core, 3);
                    return;
                }
                go(core, player, warp.position().toDestination(""), hold, false, d);
                break;
            }
            case RANDOM: {
                if (d.target().isEmpty() || d.target().equals(TeleportConfig.serverName())) {
                    ServerLevel world = RandomTeleport.arrivalWorld(player.f_8924_);
                    Position spot = RandomTeleport.enabled() && world != null
                            ? RandomTeleport.find(world, player) : null;
                    if (spot == null) {
                        tell(player, "rtp.no_spot");
                        startCooldown(player, core, 10);
                        return;
                    }
                    go(core, player, spot.toDestination(""), hold, false);
                } else {
                    // The spot is found on the target server and comes
                    // back through remoteRandomSpot.
                    if (!Messenger.enabled() || !PlayerDirectory.isOnline(d.target())) {
                        tell(player, "portal.not_answering");
                        return;
                    }
                    // The 5 second cooldown keeps the player from re-entering while the other
                    // server looks for a spot; the answer comes back through remoteRandomSpot.
                    startCooldown(player, core, 5);
                    Messenger.requestRandomSpot(player, d.target(), core.rowId());
                    tell(player, "rtp.asking", d.target());
                }
                break;
            }
            case POSITION: {
                if (d.position() == null) {
                    tell(player, "portal.not_answering");
                    return;
                }
                go(core, player, d.position().toDestination(""), hold, false);
                break;
            }
            case PORTAL: {
                PortalRow other = rowById(d.target());
                if (other == null || other.exit() == null
                        || !PlayerDirectory.isOnline(other.server())) {
                    tell(player, "portal.not_answering");
                    return;
                }
                go(core, player, other.exit(), hold, false);
                break;
            }
            case BACK: {
                Component why = backRefusal(player);
                if (why != null) {
                    player.m_5661_(why, true);
                    startCooldown(player, core, 3);
                    return;
                }
                Destination back = Teleports.back(player).toDestination("");
                // The world and teleport rules can only be checked here when the back spot is on
                // this server.
                if (!back.crossServer() || back.server().equals(TeleportConfig.serverName())) {
                    ServerLevel level = TeleportService.levelOf(
                            player.f_8924_, back.world());
                    if (level == null) {
                        tell(player, "no_world");
                        startCooldown(player, core, 3);
                        return;
                    }
                    if (!Rules.canTeleportTo(level,
                            BlockPos.m_274561_(back.x(), back.y(), back.z()), player)) {
                        tell(player, "blocked_in");
                        startCooldown(player, core, 3);
                        return;
                    }
                }
                go(core, player, back, hold, false);
                break;
            }
            case LINK: {
                PortalRow partner = partnerOf(core, d.target());
                if (partner == null || partner.exit() == null
                        || !PlayerDirectory.isOnline(partner.server())) {
                    tell(player, "portal.not_answering");
                    return;
                }
                go(core, player, partner.exit(), hold, false);
                break;
            }
            default:
                tell(player, "portal.not_ready");
                break;
        }
    }

    /**
     * Why a portal cannot send its player back right now, or {@code null}
     * when it can.
     */
    @Nullable
    public static Component backRefusal(ServerPlayer player) {
        Position back = Teleports.back(player);
        if (back == null
                || TeleportConfig.getOr(TeleportConfig.BACK_RESTRICTED_WORLDS, List.<String>of())
                        .contains(back.world())) {
            return Component.m_237115_("message.bsp_teleport.portal.back_none");
        }
        // A back spot on another server counts as down only when messaging is enabled and that
        // server is not online.
        if (!back.isLocal() && Messenger.enabled() && !PlayerDirectory.isOnline(back.server())) {
            return Component.m_237110_("message.bsp_teleport.portal.back_down", back.server());
        }
        return null;
    }

    /** The server a BACK would go to, or empty when it stays here. */
    private static String backServer(ServerPlayer player) {
        Position back = Teleports.back(player);
        return back == null || back.isLocal() ? "" : back.server();
    }

    /**
     * The position to remember as this player's back spot: the exit of
     * the portal they stand in, if any, otherwise where they stand.
     */
    public static Position backSpot(ServerPlayer player) {
        PortalCoreBlockEntity core = fieldAt(player);
        if (core != null) {
            PortalShape.Result shape = core.shape();
            if (shape != null && shape.status().frameOk()) {
                return Position.fromDestination(exitOf(core));
            }
        }
        return Position.of(player);
    }

    /**
     * Remember where this player stands if they are inside a portal's
     * opening. Returns whether they are.
     */
    public static boolean markIfInField(ServerPlayer player) {
        if (fieldAt(player) == null) return false;
        ARRIVED.put(player.m_20148_(), player.m_20183_());
        return true;
    }

    /**
     * Remember where this player logged in, and say whether they are
     * inside a portal's opening.
     */
    public static boolean markLogin(ServerPlayer player) {
        ARRIVED.put(player.m_20148_(), player.m_20183_());
        return fieldAt(player) != null;
    }

    /**
     * Move a player who logged in standing in a field block out beside
     * the portal, after a short delay.
     */
    public static void stepOutAfterLogin(ServerPlayer player) {
        // A player only in the opening, not in a field block (for example with the doors shut or
        // the field off), stays where they are.
        if (!standsInFieldBlock(player)) return;
        Scheduler.later(10, () -> stepOut(player, player.m_20183_(), 10));
    }

    private static void stepOut(ServerPlayer player, BlockPos loginAt, int triesLeft) {
        // Nothing to do if the player left, died or moved away.
        if (player.m_9232_() || player.m_213877_() || player.m_21224_()
                || player.m_20183_().m_123331_(loginAt) > 4.0) return;
        if (!standsInFieldBlock(player)) return;

        PortalCoreBlockEntity core = fieldAt(player);
        if (core == null) {
            // The core may not be registered yet: try again later.
            if (triesLeft > 1) {
                // Up to 10 tries, 10 ticks apart, while the core is not registered yet.
                Scheduler.later(10, () -> stepOut(player, loginAt, triesLeft - 1));
            }
            return;
        }

        String name = player.m_36316_().getName();
        // In front of the portal first, then behind, further out each time.
        for (int dist : new int[] {1, -1, 2, -2, 3, -3}) {
            Destination spot = sideOf(core, dist);
            if (spot != null && fits(player, spot)) {
                BSPTeleport.LOGGER.info("{} logged in inside portal {}; moved {} it",
                        name, core.name(),
                        dist > 0 ? "in front of" : "behind");
                TeleportService.INSTANCE.place(player, spot);
                return;
            }
        }

        // Every spot is blocked: fall back to the spawn.
        Position spawn = NetworkSpawn.localSpot(player.f_8924_);
        BSPTeleport.LOGGER.warn("{} logged in inside portal {} and every spot beside it is blocked; sent to the spawn", name, core.name());
        // With no spawn spot, the player stays where they are.
        if (spawn != null) TeleportService.INSTANCE.place(player, spawn.toDestination(""));
    }

    /** Whether the player's feet or head are in a field block. */
    private static boolean standsInFieldBlock(ServerPlayer player) {
        BlockPos feet = player.m_20183_();
        return player.m_9236_().m_8055_(feet).m_60734_() instanceof PortalFieldBlock
                || player.m_9236_().m_8055_(feet.m_7494_()).m_60734_()
                        instanceof PortalFieldBlock;
    }

    /** Room to stand at the spot, outside any field block. */
    private static boolean fits(ServerPlayer player, Destination spot) {
        AABB box = player.m_6972_(Pose.STANDING)
                .m_20384_(spot.x(), spot.y(), spot.z());
        if (!player.m_9236_().m_45756_(player, box)) return false;
        BlockPos feet = BlockPos.m_274561_(spot.x(), spot.y(), spot.z());
        // Both the feet and the head block must be outside a field, so the player does not land
        // back in the portal.
        return !(player.m_9236_().m_8055_(feet).m_60734_() instanceof PortalFieldBlock)
                && !(player.m_9236_().m_8055_(feet.m_7494_()).m_60734_()
                        instanceof PortalFieldBlock);
    }

    @Nullable
    private static PortalCoreBlockEntity fieldAt(ServerPlayer player) {
        BlockPos feet = player.m_20183_();
        PortalCoreBlockEntity core = coreFor(player.m_284548_(), feet);
        // The feet are checked first, then the block above, so a player whose head alone is in the
        // opening still counts.
        return core != null ? core : coreFor(player.m_284548_(), feet.m_7494_());
    }

    /** A player left the portal without travelling: start the cooldown
     *  and remember where they stand. */
    static void leftWithoutGoing(ServerPlayer player, PortalCoreBlockEntity core) {
        // Leaving without travelling sets the portal's full cooldown, and the player's position is
        // marked as an arrival.
        startCooldown(player, core, core.cooldownSeconds());
        ARRIVED.put(player.m_20148_(), player.m_20183_());
    }

    /**
     * Another server answered a random-spot request for a portal here:
     * send the player to that spot.
     */
    public static void remoteRandomSpot(ServerPlayer player, String coreId, Position spot) {
        PortalCoreBlockEntity core = coreById(coreId);
        // The answer is dropped when the portal is not on this server or the player is gone.
        if (core == null || player.m_9232_()) return;
        go(core, player, spot.toDestination(""), null, false);
    }

    public static void go(PortalCoreBlockEntity core, ServerPlayer player,
                          Destination destination, @Nullable PortalWarmup.Hold hold,
                          boolean warmed) {
        go(core, player, destination, hold, warmed, null);
    }

    static void go(PortalCoreBlockEntity core, ServerPlayer player,
                   Destination destination, @Nullable PortalWarmup.Hold hold,
                   boolean warmed, @Nullable PortalDestination entry) {
        go(core, player, destination, hold, warmed, entry, false);
    }

    /**
     * Take a player through: access, raid and start-event checks, the
     * portal's rules, the warmup, then payment and the teleport.
     */
    static void go(PortalCoreBlockEntity core, ServerPlayer player,
                   Destination destination, @Nullable PortalWarmup.Hold hold,
                   boolean warmed, @Nullable PortalDestination entry,
                   boolean resumed) {
        // HeldMoves.newMove runs only on a fresh attempt, not when resuming after a warmup.
        if (!warmed) HeldMoves.newMove(player);

        if (!AccessService.mayEnter(player, destination.server())) {
            AccessService.deny(player, AccessGrant.Kind.SERVER, destination.server());
            startCooldown(player, core, 3);
            return;
        }

        // A raided player may not land near the raid.
        if (BspCore.beingRaided(player)) {
            int distance = TeleportConfig.getOr(
                    TeleportConfig.RAID_HOME_DISTANCE, 150);
            if (BspCore.nearRaid(player.f_8924_, player.m_20148_(),
                    destination.server(), destination.world(),
                    destination.x(), destination.z(), distance)) {
                tell(player, "blocked_raid", distance);
                startCooldown(player, core, 3);
                return;
            }
        }

        TeleportStartEvent start = new TeleportStartEvent(
                player, destination, TeleportKind.PORTAL.name(), "", resumed);
        // A held start can resume later. The resumed call passes resumed = true and drops
        // the warmup hold.
        HeldMoves.Outcome verdict = HeldMoves.post(start,
                // Resumed once the hold is released.
                () -> {
                    if (core.m_58901_()) {
                        tell(player, "failed");
                        return;
                    }
                    go(core, player, destination, null, warmed, entry, true);
                },
                // The hold ended without going.
                () -> {
                    if (player.m_9232_() || core.m_58901_()) return;
                    leftWithoutGoing(player, core);
                });
        if (verdict == HeldMoves.Outcome.HELD) {
            // While the start event is held, a 31 second cooldown keeps the player from entering
            // this portal again.
            startCooldown(player, core, 31);
            return;
        }
        if (verdict == HeldMoves.Outcome.REFUSED) {
            if (!start.reason().isEmpty()) {
                player.m_5661_(Component.m_237113_(start.reason()), true);
            }
            startCooldown(player, core, 3);
            return;
        }

        AccessChecks.Result rules = AccessChecks.evaluate(
                player, core.rules(), AccessGrant.Kind.PORTAL, core.name());
        if (!rules.ok()) {
            if (!rules.refusal().getString().isEmpty()) {
                player.m_5661_(rules.refusal(), true);
            }
            startCooldown(player, core, 3);
            return;
        }

        // Another server's destination, or a world that exists here.
        if (!((destination.crossServer() && !destination.server().equals(TeleportConfig.serverName())
                && !TeleportConfig.singlePlayer())
                || TeleportService.levelOf(player.f_8924_, destination.world()) != null)) {
            tell(player, "no_world");
            startCooldown(player, core, 3);
            return;
        }

        int warmup = core.warmupSeconds();
        // warmed is true after the warmup has finished, so the warmup is not started a second
        // time.
        if (!warmed && warmup > 0
                && !Permissions.has(player, "bsp_teleport.bypass.warmup")) {
            PortalWarmup.start(player, core, destination, warmup, hold, entry, resumed);
            return;
        }

        UUID id = player.m_20148_();
        // PAYING is set before the charge and cleared in its callback. Until then touched ignores
        // this player, so a second charge cannot start.
        PAYING.add(id);
        AccessChecks.charge(player, rules, 0, 0, "Portal " + core.name(), paid -> {
            PAYING.remove(id);
            if (paid == null) {
                startCooldown(player, core, 3);
                return;
            }
            send(core, player, destination, paid);
        });
    }

    private static void send(PortalCoreBlockEntity core, ServerPlayer player,
                             Destination destination, AccessChecks.Paid paid) {
        // The cooldown is set before the teleport, so it applies even when the teleport fails.
        startCooldown(player, core, core.cooldownSeconds());
        // The portal's arrival line, unless the destination has its own.
        if (!core.arrivalLine().isEmpty() && destination.message().isEmpty()) {
            destination = new Destination(destination.server(), destination.world(),
                    destination.x(), destination.y(), destination.z(),
                    destination.yaw(), destination.pitch(), core.arrivalLine(),
                    destination.protect());
        }
        player.m_5661_(Component.m_237110_(
                "message.bsp_teleport.portal.through", core.name()), true);
        // A failed teleport is refunded; a paid trip off this server is
        // watched.
        if (!TeleportService.INSTANCE.teleport(player, destination)) {
            tell(player, "failed");
            AccessChecks.refund(player.f_8924_, paid, player);
            return;
        }
        if (TeleportService.leavesServer(destination)) {
            PaidTrips.watch(player, paid, destination.server(), null);
        }
        // Mark the landing spot when it is on this server.
        if (!destination.crossServer()
                || destination.server().equals(TeleportConfig.serverName())) {
            // The landing block is marked so that arriving in this server's own portal is not
            // taken as a new entry.
            ARRIVED.put(player.m_20148_(),
                    BlockPos.m_274561_(destination.x(), destination.y(), destination.z()));
        }
    }

    private static void startCooldown(ServerPlayer player, PortalCoreBlockEntity core, int seconds) {
        COOLDOWNS.computeIfAbsent(player.m_20148_(), k -> new HashMap<>())
                .put(core.rowId(), System.currentTimeMillis() + seconds * 1000L);
    }

    /** Action-bar message to a player, at most once every 20 game ticks. */
    private static void tell(ServerPlayer player, String key, Object... args) {
        long now = player.m_9236_().m_46467_();
        Long last = TOLD.get(player.m_20148_());
        // The limit is per player across all keys, so a different message within 20 ticks is
        // dropped as well.
        if (last != null && now - last < 20) return;
        TOLD.put(player.m_20148_(), now);
        player.m_5661_(Component.m_237110_(
                "message.bsp_teleport." + key, args), true);
    }

    // ===== Ticking =====

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        if (!MOTION.isEmpty()) {
            // Iterates over a copy, because tickDoors removes cores from MOTION.
            for (PortalCoreBlockEntity core : new ArrayList<>(MOTION)) tickDoors(core);
        }

        PortalChooser.tick(event.getServer());
        PortalWarmup.tick(event.getServer());

        // Everything below runs only every WATCH_TICKS (100) ticks.
        if (event.getServer().m_129921_() % WATCH_TICKS != 0) return;

        // Periodic re-check of every portal's destinations.
        destinationsChanged();

        // Drop arrival marks of players who are gone or have moved away.
        ARRIVED.entrySet().removeIf(e ->
                event.getServer().m_6846_().m_11259_(e.getKey()) == null
                        || e.getValue().m_123331_(
                        event.getServer().m_6846_().m_11259_(e.getKey()).m_20183_()) > 4.0);
    }

    /** The core of a row on this server, loading its chunk if needed. */
    @Nullable
    public static PortalCoreBlockEntity localCore(MinecraftServer server, PortalRow row) {
        // Only this server's rows have a local core; other servers' rows give null.
        if (!row.server().equals(TeleportConfig.serverName())) return null;
        ServerLevel level = TeleportService.levelOf(server, row.world());
        if (level == null) return null;
        BlockPos p = new BlockPos(row.x(), row.y(), row.z());
        // Load the chunk so the block entity can be read.
        level.m_6325_(p.m_123341_() >> 4, p.m_123343_() >> 4);
        return level.m_7702_(p) instanceof PortalCoreBlockEntity core ? core : null;
    }

    @Nullable
    public static PortalRow rowById(String id) {
        for (PortalRow r : rows()) if (r.id().equals(id)) return r;
        return null;
    }

    /** The name for the next portal: one above the highest trailing number
     *  among all rows and live cores. */
    @Nullable
    public static String nextName() {
        int highest = 0;
        List<String> names = new ArrayList<>();
        rows().forEach(r -> names.add(r.name()));
        allCores().forEach(c -> names.add(c.name()));
        // Names come from every row and every live core, so a core not yet published also counts.
        // With trailing numbers 3 and 7, the next name carries 8.
        for (String n : names) {
            highest = Math.max(highest, PortalNames.trailingNumber(n));
        }
        return PortalNames.compose(TeleportConfig.serverName(), highest + 1);
    }

    /** Whether a name belongs to another portal, checked against every row
     *  and every live core, ignoring case. */
    public static boolean nameTaken(String name, PortalCoreBlockEntity self) {
        for (PortalRow r : rows()) {
            // The portal is excluded from the check against itself, both as a row (by ID) and as a
            // core (by identity).
            if (!r.id().equals(self.rowId()) && r.name().equalsIgnoreCase(name)) return true;
        }
        for (PortalCoreBlockEntity c : allCores()) {
            if (c != self && c.name().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    // ===== Command verbs =====

    /** The row with this name, preferring one on this server. */
    @Nullable
    public static PortalRow rowByName(String name) {
        PortalRow any = null;
        for (PortalRow r : rows()) {
            if (!r.name().equalsIgnoreCase(name)) continue;
            // A match on this server is returned at once; otherwise the first match from another
            // server is returned.
            if (r.server().equals(TeleportConfig.serverName())) return r;
            if (any == null) any = r;
        }
        return any;
    }

    /** Open, close, lock or unlock this server's portal, then update its
     *  doors and row. */
    public static boolean applyCommand(MinecraftServer server, String rowId, String command) {
        PortalRow row = rowById(rowId);
        if (row == null) return false;
        PortalCoreBlockEntity core = localCore(server, row);
        if (core == null) return false;
        switch (command) {
            case "open" -> {
                // Open and close switch the core to MANUAL mode; lock and unlock leave the mode as
                // it is.
                core.setOpen(true);
                core.setMode(PortalCoreBlockEntity.Mode.MANUAL);
            }
            case "close" -> {
                core.setOpen(false);
                core.setMode(PortalCoreBlockEntity.Mode.MANUAL);
            }
            case "lock" -> core.setLocked(true);
            case "unlock" -> core.setLocked(false);
            // An unknown command returns false before anything on the core is changed.
            default -> { return false; }
        }
        doorsChanged(core);
        publish(core);
        return true;
    }

    // ===== Config =====

    public static int maxSize() {
        return TeleportConfig.getOr(TeleportConfig.PORTAL_MAX_SIZE, 24);
    }

    public static int maxOpening() {
        return TeleportConfig.getOr(TeleportConfig.PORTAL_MAX_OPENING, 300);
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Resetting the flag lets the first check after the next start load chunks again.
        ownRowsChecked = false;
        CORES.clear();
        MOTION.clear();
        ROWS.clear();
        TOLD.clear(); COOLDOWNS.clear(); ARRIVED.clear(); PAYING.clear();
    }
}
