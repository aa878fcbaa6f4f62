/*
 * Records the calls the inventory sync hooks receive so tests can check their order. beginTransfer
 * logs the target server and whether the core already marks the player as transferring, or throws
 * when throwOnBegin is set. cancelTransfer logs a cancel, and both return true.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.compat.BspCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for the inventory sync addon's entry points; records each call in STEPS.
 */
public final class FakeInventorySyncApi {
    private FakeInventorySyncApi() {}

    /**
     * Shared static log that is only emptied by reset, so each test that reads it must call reset
     * first.
     */
    static final List<String> STEPS = new ArrayList<>();
    /**
     * When true, beginTransfer throws before logging, so STEPS gets no inventory entry for that
     * call.
     */
    static boolean throwOnBegin;

    static void reset() {
        STEPS.clear();
        throwOnBegin = false;
    }

    public static boolean beginTransfer(ServerPlayer player, String targetServer) {
        if (throwOnBegin) throw new IllegalStateException("stand-in failure");
        STEPS.add("inventory " + targetServer + " core=" + BspCore.isTransferring(player.m_20148_()));
        return true;
    }

    public static boolean cancelTransfer(ServerPlayer player) {
        STEPS.add("cancel");
        return true;
    }
}
