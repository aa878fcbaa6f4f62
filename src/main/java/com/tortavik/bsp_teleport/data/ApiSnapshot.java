package com.tortavik.bsp_teleport.data;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.api.WarpInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Immutable copies of the warps and spawns the public API answers from.
 * Each field is swapped whole, so readers on any thread only ever see a
 * complete snapshot.
 */
public final class ApiSnapshot {
    /**
     * The list is replaced and never changed in place, and List.copyOf makes it unmodifiable, so
     * callers of warps() can't alter what other threads read.
     */
    private static volatile List<WarpInfo> warps = List.of();

    /** This server's own spawn */
    @Nullable
    private static volatile Position ownSpawn;

    /** Other servers' spawns, keyed by lowercased server name */
    private static volatile Map<String, Position> otherSpawns = Map.of();

    private ApiSnapshot() {}

    static void warpsChanged(Collection<Warp> all) {
        List<WarpInfo> list = new ArrayList<>(all.size());
        for (Warp w : all) {
            list.add(info(w));
        }
        // The sort ignores case, so "alpha" comes before "Beta". List.sort is stable, so names
        // differing only in case keep their input order.
        list.sort(Comparator.comparing(WarpInfo::name, String.CASE_INSENSITIVE_ORDER));
        warps = List.copyOf(list);
    }

    static void ownSpawnChanged(@Nullable Position spawn) {
        ownSpawn = spawn;
    }

    /** Several spawns arrive at once, and a half-replaced list isn't one we'd hand out */
    public static void replaceSpawns(Map<String, Position> byServer) {
        Map<String, Position> copy = new HashMap<>();
        // Keys are lowercased with Locale.ROOT to match lookups in spawn(). Two names differing
        // only in case collapse to one entry. A null position makes Map.copyOf throw before the
        // swap, which leaves the previous map in place.
        byServer.forEach((server, at) -> copy.put(key(server), at));
        otherSpawns = Map.copyOf(copy);
    }

    public static void clear() {
        warps = List.of();
        ownSpawn = null;
        otherSpawns = Map.of();
    }

    public static List<WarpInfo> warps() {
        return warps;
    }

    /**
     * The server's respawn point, or the local one if it's ours.
     *
     * <p>Empty when no spawn is known for that server. A {@code null} or
     * empty server argument means "here".
     */
    public static Optional<Destination> spawn(@Nullable String server) {
        // isHere runs first because it accepts null, and key() would throw on a null server.
        Position at = isHere(server) ? ownSpawn : otherSpawns.get(key(server));
        return Optional.ofNullable(at).map(ApiSnapshot::destination);
    }

    static boolean isHere(@Nullable String server) {
        return server == null || server.isEmpty() || server.equalsIgnoreCase(TeleportConfig.serverName());
    }

    static WarpInfo info(Warp w) {
        return new WarpInfo(w.name(), destination(w.position()), w.restricted(), w.icon(), w.portal());
    }

    static Destination destination(Position p) {
        // Destinations built from stored positions always carry an empty message.
        return new Destination(p.server(), p.world(), p.x(), p.y(), p.z(), p.yaw(), p.pitch(), "");
    }

    private static String key(String server) {
        return server.toLowerCase(Locale.ROOT);
    }
}
