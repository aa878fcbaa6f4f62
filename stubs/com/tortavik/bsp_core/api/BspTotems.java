// Stand-in for BSP-Core's totems: each player's buff levels and the steals going on, held in memory.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class BspTotems {

    /** A totem of {@code owner}'s, at {@code pos} on server {@code serverId}, being stolen by {@code thief}. */
    public record StealAnywhere(UUID owner, String serverId, ResourceKey<Level> dimension, BlockPos pos,
                                UUID thief, String thiefName) {
    }

    private static final Map<UUID, Map<TotemUpgrades.Buff, Integer>> LEVELS = new ConcurrentHashMap<>();
    private static final List<StealAnywhere> STEALS = new CopyOnWriteArrayList<>();

    private BspTotems() {
    }

    public static int highestLevel(ServerPlayer player, TotemUpgrades.Buff buff) {
        return highestLevel(player.f_8924_, player.m_20148_(), buff);
    }

    public static int highestLevel(MinecraftServer server, UUID player, TotemUpgrades.Buff buff) {
        return LEVELS.getOrDefault(player, Map.of()).getOrDefault(buff, 0);
    }

    /** Sets the level of a buff the player's totems give. */
    public static void setLevel(UUID player, TotemUpgrades.Buff buff, int level) {
        LEVELS.computeIfAbsent(player, p -> new EnumMap<>(TotemUpgrades.Buff.class)).put(buff, level);
    }

    public static List<StealAnywhere> stealsAnywhere(MinecraftServer server, UUID owner) {
        return STEALS.stream().filter(s -> s.owner().equals(owner)).toList();
    }

    public static List<StealAnywhere> stealsAnywhere(MinecraftServer server) {
        return List.copyOf(STEALS);
    }
}
