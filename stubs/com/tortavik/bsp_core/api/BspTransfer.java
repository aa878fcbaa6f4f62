// Stand-in for BSP-Core's transfer marks: the players moving to another server.
package com.tortavik.bsp_core.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Players are marked by UUID; ending a transfer unmarks them.
 */
public final class BspTransfer {

    private static final Set<UUID> TRANSFERRING = ConcurrentHashMap.newKeySet();

    private BspTransfer() {
    }

    public static void beginTransfer(ServerPlayer player) {
        TRANSFERRING.add(player.m_20148_());
    }

    public static void endTransfer(ServerPlayer player) {
        TRANSFERRING.remove(player.m_20148_());
    }

    public static boolean isTransferring(UUID player) {
        return TRANSFERRING.contains(player);
    }
}
