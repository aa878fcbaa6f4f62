/*
 * Holds the server-wide teleport state (player homes, warps, portal rows, access grants and
 * tokens, locked server ids, offline positions, /tpa ignore flags, remembered names and a cached
 * spawn) as one saved-data object shared through get. Mutators mark the data dirty so the server
 * writes it through the save override; forgetHomes does not, and neither do direct edits through
 * the live collections some getters return. Save flattens each map into NBT lists and load
 * rebuilds the maps from the same keys. Home and warp names are lowercased on entry, so lookups
 * ignore case. Warp and spawn changes, and each load, are also pushed to ApiSnapshot.
 */
package com.tortavik.bsp_teleport.data;

import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.TokenAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide persisted teleport state. */
public class TeleportData extends SavedData {
    /**
     * Names must be 1 to 16 characters of lowercase letters, digits, underscore or hyphen;
     * validName normalises before matching, so "Base-1" passes as "base-1".
     */
    public static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,16}");

    /**
     * Per-player homes keyed by normalised name; the LinkedHashMap order is the list order
     * returned by homesOf and counted by homeIndex, normally creation order.
     */
    private final Map<UUID, LinkedHashMap<String, Home>> homes = new HashMap<>();
    private final Map<String, Warp> warps = new LinkedHashMap<>();
    private final Map<String, PortalRow> portals = new LinkedHashMap<>();
    /**
     * Grants grouped by player; save flattens them and load regroups by each grant's own player(),
     * so a grant stored under another key moves there after a reload.
     */
    private final Map<UUID, List<AccessGrant>> accessGrants = new HashMap<>();
    private final Map<Integer, TokenAssignment> accessTokens = new LinkedHashMap<>();
    /** Server ids with the Warps tab locked. */
    private final Set<String> restrictedServers = new LinkedHashSet<>();
    /**
     * Position kept per player for offline TPA; forgetPlayer drops it regardless of cutoff.
     */
    private final Map<UUID, Position> offline = new HashMap<>();
    /** Players who opted out of received /tpa requests. Persisted across reboot. */
    private final Set<UUID> ignoring = new HashSet<>();
    /** Last-known username for each player. */
    private final Map<UUID, String> names = new HashMap<>();

    /** World spawn, cached. */
    @Nullable
    private Position spawn;

    /**
     * Returns the data stored under the "bsp_teleport" key in the server's data storage, built
     * with load when saved data exists and with the empty constructor otherwise, so repeated calls
     * share one instance.
     */
    public static TeleportData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(TeleportData::load, TeleportData::new, "bsp_teleport");
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale, so the same name
     * maps to the same key on any machine.
     */
    public static String normalise(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public static boolean validName(String name) {
        return NAME.matcher(normalise(name)).matches();
    }

    // --- homes ---

    public List<Home> homesOf(UUID player) {
        // Returns a copy so callers can iterate while homes change; an unknown player gets an
        // empty immutable list.
        LinkedHashMap<String, Home> mine = homes.get(player);
        return mine == null ? List.of() : new ArrayList<>(mine.values());
    }

    @Nullable
    public Home home(UUID player, String name) {
        LinkedHashMap<String, Home> mine = homes.get(player);
        return mine == null ? null : mine.get(normalise(name));
    }

    /** Position of an existing home in its owner's list, or -1. */
    public int homeIndex(UUID player, String name) {
        // Walks a copy in map order; the match compares stored names with the normalised name, so
        // it relies on homes being stored lowercase as setHome stores them.
        int i = 0;
        for (Home h : homesOf(player)) {
            if (h.name().equals(normalise(name))) return i;
            i++;
        }
        return -1;
    }

    public Home setHome(UUID player, String name, Position pos) {
        String key = normalise(name);
        LinkedHashMap<String, Home> mine = homes.computeIfAbsent(player, x -> new LinkedHashMap<>());
        Home existing = mine.get(key);
        // An existing home keeps its createdAt and other fields and only moves; a new one is
        // stamped with the current time, which later decides its slot when homes are re-sorted.
        Home home = existing == null ? new Home(key, pos, System.currentTimeMillis()) : existing.withPosition(pos);
        mine.put(key, home);
        m_77762_();
        return home;
    }

    /**
     * Replaces a home, optionally renaming it. On a rename the player's homes are re-sorted by
     * {@code createdAt}. {@code oldName} may equal {@code home.name()} for a no-rename update.
     */
    public void putHome(UUID player, String oldName, Home home) {
        LinkedHashMap<String, Home> mine = homes.computeIfAbsent(player, x -> new LinkedHashMap<>());
        // oldName is compared and removed as given, not normalised, so it must match the stored
        // key exactly.
        if (!oldName.equals(home.name())) {
            mine.remove(oldName);
            mine.put(home.name(), home);
            // Removing and re-adding puts the renamed home last; sorting by createdAt restores its
            // slot. Example: a(100), b(200), renaming a to c gives b, c, and the sort yields c, b.
            LinkedHashMap<String, Home> ordered = new LinkedHashMap<>();
            mine.values().stream().sorted((a, b) -> Long.compare(a.createdAt(), b.createdAt()))
                    .forEach(h -> ordered.put(h.name(), h));
            homes.put(player, ordered);
        } else {
            mine.put(home.name(), home);
        }
        m_77762_();
    }

    /** Every public home, across all players. */
    public List<java.util.Map.Entry<UUID, Home>> publicHomes() {
        // Pairs each public home with its owner's UUID; player order follows the HashMap and is
        // not stable between calls.
        List<java.util.Map.Entry<UUID, Home>> out = new ArrayList<>();
        homes.forEach((id, mine) -> mine.values().stream().filter(Home::isPublic)
                .forEach(h -> out.add(java.util.Map.entry(id, h))));
        return out;
    }

    /** Remember this player's current username; only dirties the file when it actually changed. */
    public void rememberName(UUID player, String name) {
        // Map.put returns the previous name, so the data is dirtied on first sight (previous null)
        // or on a changed name, not on every repeat.
        if (!name.equals(names.put(player, name))) m_77762_();
    }

    @Nullable
    public String nameOf(UUID player) {
        return names.get(player);
    }

    /** Reverse lookup of a remembered name (case-insensitive), by linear scan. */
    @Nullable
    public UUID findByName(String name) {
        // If two remembered names are equal ignoring case, whichever the HashMap yields first is
        // returned.
        for (var e : names.entrySet())
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    /** Stored position of a player for offline TPA, or null if none is stored. */
    @Nullable
    public Position offline(UUID player) {
        return offline.get(player);
    }

    public void setOffline(UUID player, Position pos) {
        offline.put(player, pos);
        m_77762_();
    }

    // --- /tpa ignore ---

    public boolean isIgnoring(UUID player) {
        return ignoring.contains(player);
    }

    public void setIgnoring(UUID player, boolean ignore) {
        // Set.add and Set.remove report whether membership changed, so repeating the same setting
        // does not dirty the data.
        if (ignore ? ignoring.add(player) : ignoring.remove(player)) m_77762_();
    }

    public boolean deleteHome(UUID player, String name) {
        LinkedHashMap<String, Home> mine = homes.get(player);
        // The name is normalised as setHome does; false when the player has no homes or no such
        // home, and then nothing is dirtied.
        boolean removed = mine != null && mine.remove(normalise(name)) != null;
        if (removed) m_77762_();
        return removed;
    }

    public void clearHomes() {
        homes.clear();
        m_77762_();
    }

    /** Wipes every home, access grant and offline position (never warps/portals). Returns the counts removed. */
    public int[] seasonReset() {
        // Counts are taken before clearing and returned as {homes, grants, offline positions}.
        // Names, ignore flags, tokens, restricted servers, warps, portals and spawn are left as
        // they are.
        int h = homes.values().stream().mapToInt(LinkedHashMap::size).sum();
        int t = accessGrants.values().stream().mapToInt(List::size).sum();
        int o = offline.size();
        homes.clear();
        accessGrants.clear();
        offline.clear();
        m_77762_();
        return new int[]{h, t, o};
    }

    /** Replaces a player's homes wholesale, ordered by creation time. */
    public void replaceHomes(UUID player, List<Home> loaded) {
        LinkedHashMap<String, Home> mine = new LinkedHashMap<>();
        // Keys use h.name() as given; when two homes share a name, the later-created one wins.
        loaded.stream().sorted((a, b) -> Long.compare(a.createdAt(), b.createdAt())).forEach(h -> mine.put(h.name(), h));
        homes.put(player, mine);
        m_77762_();
    }

    /** Drops a player's homes without marking the data dirty. */
    public void forgetHomes(UUID player) {
        // The removal reaches disk only if something else marks the data dirty before the next
        // save.
        homes.remove(player);
    }

    /** Removes all local data of a player. */
    public boolean forgetPlayer(UUID player) {
        // A Long.MAX_VALUE cutoff prunes every home and grant stamped below it, and
        // keptNew=false also drops the name and ignore flag.
        return forgetPlayer(player, Long.MAX_VALUE, false);
    }

    /** Prunes rows created before the cutoff. Name and ignore rows stay when what the player made since is kept. */
    public boolean forgetPlayer(UUID player, long cutoffMs, boolean keptNew) {
        boolean changed = false;
        LinkedHashMap<String, Home> mine = homes.get(player);
        if (mine != null) {
            // Strict less-than keeps rows stamped at or after the cutoff; with cutoff 1000 a home
            // stamped 500 is dropped and one at 1500 is kept.
            changed |= mine.values().removeIf(h -> h.createdAt() < cutoffMs);
            // Empty per-player containers are removed so save writes no empty player entry.
            if (mine.isEmpty()) homes.remove(player);
        }
        var grants = accessGrants.get(player);
        if (grants != null) {
            changed |= grants.removeIf(g -> g.grantedMs() < cutoffMs);
            if (grants.isEmpty()) accessGrants.remove(player);
        }
        // The offline position carries no timestamp, so it is removed whatever the cutoff.
        changed |= offline.remove(player) != null;
        if (!keptNew) {
            changed |= ignoring.remove(player);
            changed |= names.remove(player) != null;
        }
        if (changed) m_77762_();
        return changed;
    }

    // --- warps ---

    public void replaceWarps(java.util.Collection<Warp> loaded) {
        // Clearing first makes the given collection the full warp set; if two warps normalise to
        // the same key, the later one wins.
        warps.clear();
        // Keys are normalised as setWarp and warp() do, so a mixed-case name is still found.
        loaded.forEach(w -> warps.put(normalise(w.name()), w));
        m_77762_();
        // ApiSnapshot receives the live values view, not a copy.
        ApiSnapshot.warpsChanged(warps.values());
    }

    public java.util.Collection<Warp> warps() {
        // Live view: removals through it change the warps without dirtying the data or notifying
        // ApiSnapshot.
        return warps.values();
    }

    @Nullable
    public Warp warp(String name) {
        return warps.get(normalise(name));
    }

    public void setWarp(Warp warp) {
        // The key is normalised but the Warp keeps its name as given. Load normalises
        // warp.name() again, so a mixed-case name still matches after a reload.
        warps.put(normalise(warp.name()), warp);
        m_77762_();
        ApiSnapshot.warpsChanged(warps.values());
    }

    public boolean deleteWarp(String name) {
        boolean removed = warps.remove(normalise(name)) != null;
        if (removed) {
            m_77762_();
            ApiSnapshot.warpsChanged(warps.values());
        }
        return removed;
    }

    /** Cached world spawn, or null if none is set. */
    @Nullable
    public Position spawn() {
        return spawn;
    }

    public void setSpawn(@Nullable Position spawn) {
        // A null spawn is allowed; save then omits the Spawn tag, so load leaves it null.
        this.spawn = spawn;
        m_77762_();
        ApiSnapshot.ownSpawnChanged(spawn);
    }

    // --- portals ---

    public java.util.Collection<PortalRow> portals() {
        return portals.values();
    }

    @Nullable
    public PortalRow portal(String portalId) {
        // Portal ids are used exactly as given, with no normalisation, unlike warp names.
        return portals.get(portalId);
    }

    public void setPortal(PortalRow row) {
        portals.put(row.id(), row);
        m_77762_();
    }

    public boolean deletePortal(String portalId) {
        boolean removed = portals.remove(portalId) != null;
        if (removed) m_77762_();
        return removed;
    }

    // --- access (local player approvals and tokens) ---

    public List<AccessGrant> accessOf(UUID player) {
        List<AccessGrant> mine = accessGrants.get(player);
        return mine == null ? List.of() : new ArrayList<>(mine);
    }

    public Map<UUID, List<AccessGrant>> allAccess() {
        // Returns the live map, so edits through it skip the dirty flag.
        return accessGrants;
    }

    /** Replaces one player's grants; an empty list removes them. */
    public void replaceAccess(UUID player, List<AccessGrant> grants) {
        // The list is copied, so later changes to the caller's list do not reach the stored
        // grants.
        if (grants.isEmpty()) accessGrants.remove(player);
        else accessGrants.put(player, new ArrayList<>(grants));
        m_77762_();
    }

    public java.util.Map<Integer, TokenAssignment> accessTokens() {
        return accessTokens;
    }

    public void setToken(TokenAssignment t) {
        // Keyed by token number, so an existing token's assignment is replaced.
        accessTokens.put(t.token(), t);
        m_77762_();
    }

    public void deleteToken(int token) {
        // Dirties the data even when the token was absent.
        accessTokens.remove(token);
        m_77762_();
    }

    // --- Warps-tab lockdown ---

    /** Server ids whose Warps tab is locked. */
    public Set<String> restrictedServers() {
        return restrictedServers;
    }

    public void setRestricted(String serverId, boolean restricted) {
        // Dirties the data on every call, even when the set is unchanged.
        if (restricted) restrictedServers.add(serverId);
        else restrictedServers.remove(serverId);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each collection becomes an NBT list under its own key; load reads the same keys back.
        ListTag list = new ListTag();
        homes.forEach((player, mine) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", player);
            ListTag inner = new ListTag();
            mine.values().forEach(h -> inner.add(h.save()));
            entry.m_128365_("Homes", inner);
            list.add(entry);
        });
        tag.m_128365_("Homes", list);

        ListTag warpList = new ListTag();
        warps.values().forEach(w -> warpList.add(w.save()));
        tag.m_128365_("Warps", warpList);

        ListTag portalList = new ListTag();
        portals.values().forEach(r -> portalList.add(r.save()));
        tag.m_128365_("Portals", portalList);

        ListTag access = new ListTag();
        // Grants are written as one flat list without the owning map key; load groups them again
        // by player.
        accessGrants.values().forEach(grants -> grants.forEach(g -> access.add(g.save())));
        tag.m_128365_("AccessGrants", access);

        ListTag tokens = new ListTag();
        accessTokens.values().forEach(t -> tokens.add(t.save()));
        tag.m_128365_("AccessTokens", tokens);

        ListTag restricted = new ListTag();
        restrictedServers.forEach(s -> restricted.add(StringTag.m_129297_(s)));
        tag.m_128365_("RestrictedServers", restricted);

        if (spawn != null) tag.m_128365_("Spawn", spawn.save());

        // one row per player with any stored state (name, offline position, ignore flag)
        ListTag players = new ListTag();
        // The union gives each player one row even with several kinds of state; a player with only
        // an ignore flag still gets a row.
        for (UUID id : union(names.keySet(), offline.keySet(), ignoring)) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", id);
            String n = names.get(id);
            if (n != null) entry.m_128359_("Name", n);
            Position off = offline.get(id);
            if (off != null) entry.m_128365_("Offline", off.save());
            // The flag is written for every row, false for players with only a name or offline
            // position.
            entry.m_128379_("Ignoring", ignoring.contains(id));
            players.add(entry);
        }
        tag.m_128365_("Players", players);
        return tag;
    }

    private static java.util.Set<UUID> union(java.util.Collection<UUID> a, java.util.Collection<UUID> b, java.util.Collection<UUID> c) {
        // A HashSet collapses players present in more than one collection.
        java.util.Set<UUID> all = new java.util.HashSet<>(a);
        all.addAll(b);
        all.addAll(c);
        return all;
    }

    public static TeleportData load(CompoundTag tag) {
        TeleportData data = new TeleportData();
        // Each player entry becomes its own ordered map in saved order, which is the order the
        // homes had when written.
        for (Tag entry : tag.m_128437_("Homes", 10)) {
            CompoundTag c = (CompoundTag) entry;
            LinkedHashMap<String, Home> mine = new LinkedHashMap<>();
            for (Tag h : c.m_128437_("Homes", 10)) {
                Home home = Home.load((CompoundTag) h);
                // Home keys come from stored names without normalising, unlike warps.
                mine.put(home.name(), home);
            }
            data.homes.put(c.m_128342_("Player"), mine);
        }
        for (Tag entry : tag.m_128437_("Warps", 10)) {
            Warp warp = Warp.load((CompoundTag) entry);
            data.warps.put(normalise(warp.name()), warp);
        }
        for (Tag entry : tag.m_128437_("Portals", 10)) {
            PortalRow row = PortalRow.load((CompoundTag) entry);
            data.portals.put(row.id(), row);
        }
        for (Tag entry : tag.m_128437_("AccessGrants", 10)) {
            // A row whose AccessGrant.load throws IllegalArgumentException is skipped so the rest
            // still load; since save writes only what is in memory, that row is gone after the
            // next save.
            try {
                AccessGrant g = AccessGrant.load((CompoundTag) entry);
                data.accessGrants.computeIfAbsent(g.player(), k -> new java.util.ArrayList<>()).add(g);
            } catch (IllegalArgumentException ignored) {
                // skip malformed row
            }
        }
        for (Tag entry : tag.m_128437_("AccessTokens", 10)) {
            try {
                TokenAssignment t = TokenAssignment.load((CompoundTag) entry);
                data.accessTokens.put(t.token(), t);
            } catch (IllegalArgumentException ignored) {
                // skip malformed row
            }
        }
        for (Tag entry : tag.m_128437_("RestrictedServers", 8)) {
            data.restrictedServers.add(entry.m_7916_());
        }
        if (tag.m_128441_("Spawn")) data.spawn = Position.load(tag.m_128469_("Spawn"));
        for (Tag entry : tag.m_128437_("Players", 10)) {
            CompoundTag c = (CompoundTag) entry;
            UUID id = c.m_128342_("Player");
            if (c.m_128441_("Name")) data.names.put(id, c.m_128461_("Name"));
            if (c.m_128441_("Offline")) data.offline.put(id, Position.load(c.m_128469_("Offline")));
            // A row without a true Ignoring flag leaves the player out of the ignore set.
            if (c.m_128471_("Ignoring")) data.ignoring.add(id);
        }
        // Notifying here makes ApiSnapshot match the loaded warps and spawn, since get can build
        // the data through load without any setter running.
        ApiSnapshot.warpsChanged(data.warps.values());
        ApiSnapshot.ownSpawnChanged(data.spawn);
        return data;
    }
}
