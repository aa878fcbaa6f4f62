// Stand-in for Region Guard's API: regions that deny flags where they cover, exemptions, borders, edge worlds, mines, and messages.
package com.tortavik.bsp_region_guard.api;

import com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent;
import com.tortavik.bsp_region_guard.flag.StateFlag;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

public final class RegionGuardApi {

    private static final RegionGuardApi INSTANCE = new RegionGuardApi();

    private final Regions regions = new Regions();
    private final MineService mines = new MineService();
    private volatile String serverId = "server-1";

    private RegionGuardApi() {
    }

    public static RegionGuardApi get() {
        return INSTANCE;
    }

    public Regions regions() {
        return regions;
    }

    public MineService mines() {
        return mines;
    }

    public String serverId() {
        return serverId;
    }

    /**
     * Sends a message to the servers of the network; a {@code server} of "" means all. This
     * stand-in's network is this server, where it is posted as a {@link RemoteMessageEvent}.
     */
    public boolean publish(String kind, String server, String key, String payload) {
        if (server.isEmpty() || server.equals(serverId)) {
            MinecraftForge.EVENT_BUS.post(new RemoteMessageEvent(kind, payload, serverId));
        }
        return true;
    }

    /** A box between two corners in a level, denying {@code denied} inside. */
    public record Region(String id, ResourceKey<Level> dimension, BlockPos from, BlockPos to, Set<StateFlag> denied) {
        public boolean covers(ServerLevel level, BlockPos pos) {
            return dimension.equals(level.m_46472_())
                    && in(pos.m_123341_(), from.m_123341_(), to.m_123341_())
                    && in(pos.m_123342_(), from.m_123342_(), to.m_123342_())
                    && in(pos.m_123343_(), from.m_123343_(), to.m_123343_());
        }

        private static boolean in(int v, int a, int b) {
            return v >= Math.min(a, b) && v <= Math.max(a, b);
        }
    }

    /** Lets a player past a denied flag. */
    @FunctionalInterface
    public interface Exemption {
        boolean exempt(ServerLevel level, BlockPos pos, StateFlag flag, @Nullable Player player);
    }

    public static final class Regions {
        private final List<Region> regions = new CopyOnWriteArrayList<>();
        private final List<Exemption> exemptions = new CopyOnWriteArrayList<>();
        private final Map<ResourceKey<Level>, Border> borders = new ConcurrentHashMap<>();
        private final List<EdgeWorld> edgeWorlds = new CopyOnWriteArrayList<>();

        public void addExemption(Exemption exemption) {
            exemptions.add(exemption);
        }

        /** False where a region covering {@code pos} denies the flag and no exemption lets the player past. */
        public boolean allows(ServerLevel level, BlockPos pos, StateFlag flag, @Nullable ServerPlayer player) {
            for (Region r : regions) {
                if (r.denied().contains(flag) && r.covers(level, pos)
                        && exemptions.stream().noneMatch(e -> e.exempt(level, pos, flag, player))) {
                    return false;
                }
            }
            return true;
        }

        public List<String> regionIdsAt(ServerLevel level, BlockPos pos) {
            return regions.stream().filter(r -> r.covers(level, pos)).map(Region::id).toList();
        }

        public List<EdgeWorld> edgeWorlds() {
            return List.copyOf(edgeWorlds);
        }

        @Nullable
        public Border border(ServerLevel level) {
            return borders.get(level.m_46472_());
        }
    }
}
