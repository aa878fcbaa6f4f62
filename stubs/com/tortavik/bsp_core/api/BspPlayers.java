// Stand-in for BSP-Core's players: admins (the admins setting, else op level 2), moderators by name, and coins held in memory.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class BspPlayers {

    private static final Set<String> MODERATORS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> COINS = new ConcurrentHashMap<>();

    private BspPlayers() {
    }

    public static boolean isAdmin(Player player) {
        List<? extends String> admins = BSPConfig.getOr(BSPConfig.ADMINS, List.of());
        String name = player.m_36316_().getName();
        return admins.isEmpty() ? player.m_20310_(2) : admins.stream().anyMatch(name::equalsIgnoreCase);
    }

    public static boolean isModerator(Player player) {
        return MODERATORS.contains(player.m_36316_().getName().toLowerCase(Locale.ROOT));
    }

    /** The value of the coins the player carries, in copper. */
    public static int coinValue(ServerPlayer player) {
        return COINS.getOrDefault(player.m_20148_(), 0);
    }

    /** Takes coins worth {@code value} when the player carries that much. */
    public static synchronized boolean payCoins(ServerPlayer player, int value) {
        int have = coinValue(player);
        if (value < 0 || have < value) {
            return false;
        }
        COINS.put(player.m_20148_(), have - value);
        return true;
    }

    public static synchronized void giveCoins(ServerPlayer player, int value) {
        COINS.merge(player.m_20148_(), value, Integer::sum);
    }
}
