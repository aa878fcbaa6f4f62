// Stand-in for BSP-Core's bank: PIECES balances per player, held in memory; the callbacks run at once.
package com.tortavik.bsp_core.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class BspBank {

    private static final Map<UUID, Long> BALANCES = new ConcurrentHashMap<>();

    private BspBank() {
    }

    public static long balance(MinecraftServer server, UUID player) {
        return BALANCES.getOrDefault(player, 0L);
    }

    /** Takes {@code pieces} when the balance covers them; {@code then} gets whether it did. */
    public static void charge(MinecraftServer server, UUID player, long pieces, String party,
                              String reason, Consumer<Boolean> then) {
        boolean ok;
        synchronized (BALANCES) {
            long have = balance(server, player);
            ok = pieces >= 0 && have >= pieces;
            if (ok) {
                BALANCES.put(player, have - pieces);
            }
        }
        then.accept(ok);
    }

    public static void credit(MinecraftServer server, UUID player, long pieces, String party,
                              String reason, Consumer<Boolean> then) {
        boolean ok = pieces >= 0;
        if (ok) {
            synchronized (BALANCES) {
                BALANCES.merge(player, pieces, Long::sum);
            }
        }
        then.accept(ok);
    }

    public static String format(long pieces) {
        return String.format("%,d pieces", pieces);
    }
}
