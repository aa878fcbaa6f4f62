package com.tortavik.bsp_teleport.network;

import com.tortavik.bsp_teleport.TeleportConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who is on which server, as last reported by each. Entries go stale:
 * a server that crashed stops heartbeating and its players quietly
 * stop appearing, which is the honest answer — nobody is there.
 */
public final class PlayerDirectory {
    /** Three 30-second heartbeats. */
    static final long STALE_MS = 90_000;

    /**
     * names is a sorted copy of the last report, and lastSeen is this server's receive time in ms.
     */
    private record Entry(Set<String> names, long lastSeen, boolean rtp) {
    }

    private static final Map<String, Entry> SERVERS = new ConcurrentHashMap<>();

    private PlayerDirectory() {
    }

    public static void update(String server, List<String> names, boolean rtp) {
        // Each report replaces the whole entry, so the latest report wins and earlier names are
        // forgotten.
        SERVERS.put(server, new Entry(new TreeSet<>(names), System.currentTimeMillis(), rtp));
    }

    public static void markDown(String server) {
        SERVERS.remove(server);
    }

    /** Shutting down: forget every remote server. */
    public static void clear() {
        SERVERS.clear();
    }

    /** Evict stale remotes. */
    public static void prune() {
        long cutoff = System.currentTimeMillis() - STALE_MS;
        // For example, at now = 100000 the cutoff is 10000, so entries last seen before that are
        // removed.
        SERVERS.entrySet().removeIf(e -> e.getValue().lastSeen() < cutoff);
    }

    // ---- queries --------------------------------------------------------

    /**
     * This server always counts as online; others while their last
     * report is fresh.
     */
    public static boolean isOnline(String server) {
        if (server.equals(TeleportConfig.serverName())) return true;
        Entry entry = SERVERS.get(server);
        // Freshness is checked here as well, so the answer stays right between prunes.
        return entry != null && System.currentTimeMillis() - entry.lastSeen() < STALE_MS;
    }

    /** Which server has this player, if anyone's heard of them. */
    @Nullable
    public static String serverOf(String name) {
        // Reads entries as they stand, without pruning. If two servers list the same name,
        // whichever the map yields first wins.
        for (var entry : SERVERS.entrySet()) {
            for (String n : entry.getValue().names()) {
                if (n.equalsIgnoreCase(name)) return entry.getKey();
            }
        }
        return null;
    }

    /** Everyone the cluster knows about. */
    public static List<String> allNames(MinecraftServer server) {
        // Case-insensitive set, so names differing only by case collapse into one. Local players
        // are included.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ServerPlayer p : server.m_6846_().m_11314_()) names.add(p.m_36316_().getName());
        prune();
        SERVERS.values().forEach(e -> names.addAll(e.names()));
        return new ArrayList<>(names);
    }

    /** Every server name we know about, including our own. */
    public static List<String> servers() {
        if (TeleportConfig.singlePlayer()) return new ArrayList<>(List.of(TeleportConfig.serverName()));
        prune();
        List<String> servers = new ArrayList<>(SERVERS.keySet());
        // Own reports are dropped as echoes, so this server's name is added here.
        if (!servers.contains(TeleportConfig.serverName())) servers.add(TeleportConfig.serverName());
        servers.sort(String.CASE_INSENSITIVE_ORDER);
        return servers;
    }

    /** Remote servers that reported random teleports as available. */
    public static List<String> rtpServers() {
        if (TeleportConfig.singlePlayer()) return new ArrayList<>();
        prune();
        List<String> out = new ArrayList<>();
        SERVERS.forEach((server, entry) -> {
            // Only remote servers are listed; this server's own rtp state is not tracked here.
            if (entry.rtp() && !server.equals(TeleportConfig.serverName())) out.add(server);
        });
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public static Map<String, List<String>> snapshot() {
        prune();
        Map<String, List<String>> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        SERVERS.forEach((server, entry) -> out.put(server, new ArrayList<>(entry.names())));
        return out;
    }

    /** Readable summary of the remote servers and their players. */
    public static String describe() {
        prune();
        if (SERVERS.isEmpty()) return "no other servers reported";
        StringBuilder sb = new StringBuilder();
        SERVERS.forEach((server, entry) ->
                sb.append(server).append(" (").append(entry.names().size()).append("): ")
                        .append(entry.names().isEmpty() ? "nobody" : String.join(", ", entry.names()))
                        .append(". "));
        // Trimming drops the space after the final ". ".
        return sb.toString().trim();
    }
}
