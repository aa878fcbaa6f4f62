package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.Position;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code /rtp}: a random safe spot in an allowed world.
 *
 * Points are drawn blind, so the column they land on is checked before anyone is teleported
 * to it. Loading chunks that are not loaded yet is limited per search.
 */
public final class RandomTeleport {

    /**
     * Per call of find, at most 4 draws may land in an unloaded chunk. Further draws in unloaded
     * chunks are skipped. DRAWS is the limit for one pick.
     */
    static final int MAX_NEW_CHUNKS = 4;
    static final int DRAWS = 64;

    /** A vanilla border at least this size counts as unset. */
    private static final double VANILLA_DEFAULT_BORDER = 5.9E7;

    /** Blocks kept between drawn points and the border. */
    static final int BORDER_MARGIN = 16;

    private RandomTeleport() {
    }

    public static boolean enabled() {
        return TeleportConfig.getOr(TeleportConfig.RTP_ENABLED, true);
    }

    public static boolean allowedIn(ServerLevel level) {
        return worlds().contains(level.m_46472_().m_135782_().toString());
    }

    private static List<? extends String> worlds() {
        return TeleportConfig.getOr(TeleportConfig.RTP_WORLDS, List.of("minecraft:overworld"));
    }

    /** Where RTP lands: the first listed world that exists here. */
    @Nullable
    public static ServerLevel arrivalWorld(MinecraftServer server) {
        for (String id : worlds()) {
            ServerLevel level = TeleportService.levelOf(server, id);
            if (level != null) {
                return level;
            }
        }
        return null;
    }

    /**
     * Finds standing room in a drawn column, or -1.
     *
     * Worlds without a ceiling use the heightmap. Worlds with one are scanned downwards
     * for a solid floor under two air blocks.
     */
    private static int landingY(ServerLevel level, int x, int z, List<? extends String> unsafe) {
        // The floor stays at least one block above the world bottom. The landing stays two blocks
        // below the top, leaving room for the player's height.
        int minY = Math.max(level.m_141937_() + 1,
                TeleportConfig.getOr(TeleportConfig.RTP_MIN_Y, -64));
        int maxY = Math.min(level.m_151558_() - 2,
                TeleportConfig.getOr(TeleportConfig.RTP_MAX_Y, 320));
        if (!level.m_6042_().f_63856_()) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The heightmap gives the first free block, so the floor checked is one below it.
            return y >= minY && y <= maxY && safeFloor(level, new BlockPos(x, y - 1, z), unsafe)
                    ? y : -1;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, maxY, z);
        boolean airAbove = false;
        boolean airAbove2 = false;
        // The scan goes one below minY so that a floor there still lands at minY. airAbove and
        // airAbove2 hold the two blocks above the current one.
        for (int y = maxY; y >= minY - 1; y--) {
            pos.m_142448_(y);
            boolean air = level.m_8055_(pos).m_60795_();
            if (!air && airAbove && airAbove2 && safeFloor(level, pos.m_7949_(), unsafe)) {
                // Lands on top of the floor block.
                return y + 1;
            }
            airAbove2 = airAbove;
            airAbove = air;
        }
        return -1;
    }

    private static boolean safeFloor(ServerLevel level, BlockPos ground, List<? extends String> unsafe) {
        BlockState floor = level.m_8055_(ground);
        // The block id is compared as text against the unsafe list, e.g. "minecraft:magma_block".
        // The two blocks above are checked again here, so the heightmap path gets the same
        // headroom rule.
        return floor.m_60819_().m_76178_()
                && floor.m_280296_()
                && !unsafe.contains(String.valueOf(ForgeRegistries.BLOCKS.getKey(floor.m_60734_())))
                && level.m_8055_(ground.m_7494_()).m_60795_()
                && level.m_8055_(ground.m_6630_(2)).m_60795_();
    }

    // ---- ranges ----

    /**
     * RegionGuard's border as {@code [minX, minZ, maxX, maxZ]}, shrunk by {@code margin},
     * or null when it has none.
     */
    @Nullable
    static double[] shrunkBorder(ServerLevel level, int margin) {
        double[] border = RegionGuard.border(level);
        if (border == null) {
            return null;
        }
        return shrink(border, margin);
    }

    /**
     * The box {@code /rtp} draws from, as {@code [minX, minZ, maxX, maxZ]}. Where both the
     * RegionGuard border and the vanilla border exist, the tighter of the two is taken.
     *
     * <p>Returns {@code null} where there is no RegionGuard border and the vanilla border is
     * the unset default.
     */
    @Nullable
    static double[] borderBox(ServerLevel level) {
        WorldBorder vanilla = level.m_6857_();
        double[] edge = {vanilla.m_61955_(), vanilla.m_61956_(), vanilla.m_61957_(), vanilla.m_61958_()};
        double[] box = shrunkBorder(level, BORDER_MARGIN);
        if (box == null) {
            // With no RegionGuard border, a vanilla border of default size means no box, and the
            // ring alone is used.
            return vanilla.m_61959_() < VANILLA_DEFAULT_BORDER
                    ? shrink(edge, BORDER_MARGIN) : null;
        }
        // The intersection can be empty, with min >= max. pick returns null for such a box.
        return new double[]{Math.max(box[0], edge[0]), Math.max(box[1], edge[1]),
                Math.min(box[2], edge[2]), Math.min(box[3], edge[3])};
    }

    private static double[] shrink(double[] bounds, int margin) {
        // The inset is at most half the shorter side minus one. Example: 20 wide with margin 16
        // gives an inset of 9 and 2 blocks left. Below 2 wide the inset is negative and the box
        // widens to 2.
        double inset = Math.min(margin, Math.min(bounds[2] - bounds[0], bounds[3] - bounds[1]) / 2.0 - 1);
        return new double[]{bounds[0] + inset, bounds[1] + inset, bounds[2] - inset, bounds[3] - inset};
    }

    /** The farthest that {@code [minX, minZ, maxX, maxZ]} reaches from a point: a corner. */
    public static double farthest(double[] box, double cx, double cz) {
        double far = 0;
        for (double x : new double[]{box[0], box[2]}) {
            for (double z : new double[]{box[1], box[3]}) {
                far = Math.max(far, Math.hypot(x - cx, z - cz));
            }
        }
        return far;
    }

    /**
     * One draw: the ring [min, max] around {@code (cx, cz)}, clipped to {@code box} when it is set.
     *
     * <p>When the ring misses the box, any point of the box is taken. Otherwise points are drawn
     * from the smaller of box and ring, up to {@link #DRAWS} times, until one lies in both.
     *
     * @return {@code {x, z}}, or null when none was found
     */
    @Nullable
    public static int[] pick(Random random, @Nullable double[] box, double cx, double cz,
                             double min, double max) {
        if (box == null) {
            return ringPoint(random, cx, cz, min, max);
        }
        if (box[2] <= box[0] || box[3] <= box[1]) {
            return null;
        }

        // Any box point is taken here, even one nearer than min or farther than max.
        if (!ringTouches(box, cx, cz, min, max)) {
            // The ring misses the box: any point in the box will do.
            return boxPoint(random, box);
        }

        // Draw from whichever area is smaller and keep points that lie in both.
        boolean fromBox = (box[2] - box[0]) * (box[3] - box[1]) <= Math.PI * (max * max - min * min);
        for (int d = 0; d < DRAWS; d++) {
            int[] p = fromBox ? boxPoint(random, box) : ringPoint(random, cx, cz, min, max);
            // Both point kinds are rounded to whole blocks, which can move a ring point just
            // outside [min, max]. Every draw is checked against both shapes.
            double dist = Math.hypot(p[0] - cx, p[1] - cz);
            if (p[0] >= box[0] && p[0] <= box[2] && p[1] >= box[1] && p[1] <= box[3]
                    && dist >= min && dist <= max) {
                return p;
            }
        }
        return null;
    }

    private static int[] boxPoint(Random random, double[] box) {
        return new int[]{(int) Math.floor(box[0] + random.nextDouble() * (box[2] - box[0])),
                (int) Math.floor(box[1] + random.nextDouble() * (box[3] - box[1]))};
    }

    private static int[] ringPoint(Random random, double cx, double cz, double min, double max) {
        double angle = random.nextDouble() * Math.PI * 2;
        // The distance is uniform in radius, not in area, so points are denser near the inner
        // edge.
        double distance = min + random.nextDouble() * (max - min);
        return new int[]{(int) Math.round(cx + Math.cos(angle) * distance),
                (int) Math.round(cz + Math.sin(angle) * distance)};
    }

    /** Whether the ring between {@code min} and {@code max} reaches into the rectangle. */
    public static boolean ringTouches(double[] box, double cx, double cz, double min, double max) {
        if (box[2] <= box[0] || box[3] <= box[1]) {
            return false;
        }
        // Clamping the centre into the box gives its nearest point. That point is 0 away when the
        // centre lies inside.
        double nx = Math.max(box[0], Math.min(cx, box[2]));
        double nz = Math.max(box[1], Math.min(cz, box[3]));
        double near = Math.hypot(nx - cx, nz - cz);

        double far = 0;
        for (double x : new double[]{box[0], box[2]}) {
            for (double z : new double[]{box[1], box[3]}) {
                far = Math.max(far, Math.hypot(x - cx, z - cz));
            }
        }
        // The ring reaches the box when the farthest corner is at least min away and the nearest
        // point at most max.
        return far >= min && near <= max;
    }

    // ---- finding a place ----

    /** Picks a destination, with the raid check made against {@code player}. */
    @Nullable
    public static Position find(ServerLevel level, @Nullable ServerPlayer player) {
        return find(level, player, player == null ? null : player.m_20148_());
    }

    /**
     * As {@link #find}, but the raid check is made against {@code raidOwner}; null skips it.
     */
    @Nullable
    public static Position find(ServerLevel level, @Nullable ServerPlayer player, @Nullable UUID raidOwner) {
        int min = TeleportConfig.getOr(TeleportConfig.RTP_MIN_RADIUS, 500);
        // max is kept at least min + 1, so the ring is never empty.
        int max = Math.max(min + 1, TeleportConfig.getOr(TeleportConfig.RTP_MAX_RADIUS, 5000));
        int tries = TeleportConfig.getOr(TeleportConfig.RTP_TRIES, 20);
        List<? extends String> unsafe = TeleportConfig.getOr(TeleportConfig.RTP_UNSAFE_BLOCKS, List.of());
        BlockPos centre = level.m_220360_();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        double[] box = borderBox(level);
        if (box != null && TeleportConfig.getOr(TeleportConfig.RTP_USE_BORDER, false)) {
            // max is widened to the farthest corner so the ring covers the whole box. Example: a
            // box from -1000 to 1000 around 0 gives 1414.2, rounded up to 1415.
            max = Math.max(min + 1, (int) Math.ceil(farthest(box, centre.m_123341_(), centre.m_123343_())));
        }

        int newChunks = 0;
        // Every attempt counts toward tries, including draws that return no point.
        for (int i = 0; i < tries; i++) {
            int[] at = pick(random, box, centre.m_123341_(), centre.m_123343_(), min, max);
            if (at == null) {
                continue;
            }
            int x = at[0];
            int z = at[1];

            // Points outside the vanilla border are skipped. The y of 0 does not affect this
            // check.
            if (!level.m_6857_().m_61937_(new BlockPos(x, 0, z))) {
                continue;
            }

            // Chunks not loaded yet count against MAX_NEW_CHUNKS.
            if (!level.m_7232_(x >> 4, z >> 4)) {
                if (newChunks >= MAX_NEW_CHUNKS) {
                    continue;
                }
                newChunks++;
            }
            level.m_6325_(x >> 4, z >> 4);

            int y = landingY(level, x, z, unsafe);
            if (y < 0 || !Rules.canTeleportTo(level, new BlockPos(x, y, z), player)) {
                continue;
            }
            // The distance is in blocks from the block centre, 200 by default. The empty string is
            // passed unchanged.
            if (raidOwner != null && BspCore.nearRaid(level.m_7654_(), raidOwner, "",
                    level.m_46472_().m_135782_().toString(), x + 0.5, z + 0.5,
                    TeleportConfig.getOr(TeleportConfig.RAID_RANDOM_DISTANCE, 200))) {
                continue;
            }

            // The player's facing is kept. With no player, both angles are 0.
            float yaw = player == null ? 0 : player.m_146908_();
            float pitch = player == null ? 0 : player.m_146909_();
            return new Position(TeleportConfig.serverName(), level.m_46472_().m_135782_().toString(),
                    x + 0.5, y, z + 0.5, yaw, pitch);
        }
        return null;
    }
}
