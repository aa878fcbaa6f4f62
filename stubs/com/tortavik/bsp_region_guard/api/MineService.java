// Stand-in for Region Guard's mines: boxes in a level, each with a spawn and the warp that leads out.
package com.tortavik.bsp_region_guard.api;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MineService {

    public record Spot(String dimension, double x, double y, double z, float yaw, float pitch) {
    }

    /** {@code backWarp} is "" when leaving goes to the spawn. */
    public record Mine(String id, RegionGuardApi.Region area, @Nullable Spot spawn, String backWarp) {
    }

    private final List<Mine> mines = new CopyOnWriteArrayList<>();

    public Optional<String> mineHolding(ServerPlayer player) {
        return mines.stream().filter(m -> m.area().covers(player.m_284548_(), player.m_20183_()))
                .map(Mine::id).findFirst();
    }

    public Optional<Spot> spawn(ServerLevel level, String id) {
        return find(level, id).map(Mine::spawn);
    }

    public String backWarp(ServerLevel level, String id) {
        return find(level, id).map(Mine::backWarp).orElse("");
    }

    private Optional<Mine> find(ServerLevel level, String id) {
        return mines.stream().filter(m -> m.id().equals(id)
                && m.area().dimension().equals(level.m_46472_())).findFirst();
    }
}
