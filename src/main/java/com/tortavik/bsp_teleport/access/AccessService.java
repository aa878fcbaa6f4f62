package com.tortavik.bsp_teleport.access;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.band.BandData;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.item.AccessTokenItem;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.shop.AccessShops;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.teleport.TeleportActions;
import com.tortavik.bsp_teleport.teleport.TeleportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Server and region access: grants, tokens, restricted servers and their sync to clients. */
public final class AccessService {
    private AccessService() {
    }

    // ---- state ---------------------------------------------------------------------------
    private static final Map<UUID, List<AccessGrant>> GRANTS = new HashMap<>();
    /**
     * Insertion-ordered, so tokenFor returns the first matching token in this order.
     */
    private static final Map<Integer, TokenAssignment> TOKENS = new LinkedHashMap<>();
    private static final Set<String> RESTRICTED = new LinkedHashSet<>();
    /**
     * Always replaced as a whole map rather than edited: server to {main, full, rent}.
     */
    private static Map<String, int[]> counts = new HashMap<>();
    private static final Map<UUID, Map<String, Integer>> WARNED = new HashMap<>();

    // ---- enable + queries ----------------------------------------------------------------

    /** Gate active? (The master switch, or any restriction existing at all.) */
    public static boolean enabled() {
        // RESTRICTED is filled only in network mode, so with storage off only the config switch
        // enables the gate.
        return TeleportConfig.getOr(TeleportConfig.ACCESS_ENABLED, false) || (network() && !RESTRICTED.isEmpty());
    }

    private static boolean network() {
        return Storage.enabled();
    }

    public static List<AccessGrant> grantsOf(MinecraftServer server, UUID id) {
        if (network()) {
            List<AccessGrant> cached = GRANTS.get(id);
            // Returns a copy so callers cannot alter the cache. A player whose grants are not
            // cached yet reads as holding none.
            return cached == null ? List.of() : new ArrayList<>(cached);
        }
        return TeleportData.get(server).accessOf(id);
    }

    /**
     * The grants that grant and revoke start from. In network mode a player whose grants are not
     * cached here (not online, or their login's read is not back yet) is read from the database.
     */
    private static List<AccessGrant> currentGrants(MinecraftServer server, UUID id) {
        Future<List<AccessGrant>> loading = network() && !GRANTS.containsKey(id) ? Storage.loadAccessNow(id) : null;
        if (loading == null) return grantsOf(server, id);
        try {
            return loading.get(LoginCheck.WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return grantsOf(server, id);
        }
    }

    public static Set<String> restricted(MinecraftServer server) {
        return network() ? new LinkedHashSet<>(RESTRICTED)
                : new LinkedHashSet<>(TeleportData.get(server).restrictedServers());
    }

    public static boolean isRestricted(MinecraftServer server, String name) {
        for (String s : restricted(server)) {
            if (s.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public static Map<Integer, TokenAssignment> tokens(MinecraftServer server) {
        return network() ? new LinkedHashMap<>(TOKENS)
                : new LinkedHashMap<>(TeleportData.get(server).accessTokens());
    }

    public static @Nullable TokenAssignment tokenFor(MinecraftServer server, AccessGrant.Kind kind,
            String target) {
        // Case-insensitive target match; the first match wins.
        for (TokenAssignment t : tokens(server).values()) {
            if (t.kind() == kind && t.target().equalsIgnoreCase(target)) return t;
        }
        return null;
    }

    /** server -> {main, full, rent} holder counts, for the menus. */
    public static Map<String, int[]> counts() {
        return counts;
    }

    /** The player's main server, by grant fact, independent of where they are standing. */
    public static @Nullable String mainServer(ServerPlayer player) {
        return AccessRules.mainServer(grantsOf(player.f_8924_, player.m_20148_()));
    }

    /** May this player be on that server from here? */
    public static boolean mayEnter(ServerPlayer player, String server) {
        // An empty server name and admins always pass, even when the gate is on.
        if (!enabled() || server.isEmpty() || Permissions.isAdmin(player)) return true;
        return AccessRules.mayEnter(grantsOf(player.f_8924_, player.m_20148_()),
                restricted(player.f_8924_), server, System.currentTimeMillis());
    }

    /** Does this player hold a live region grant for any of these regions on this server? */
    public static boolean hasRegionAccess(ServerPlayer player, List<String> regionIds) {
        if (!enabled()) return false;
        List<AccessGrant> grants = grantsOf(player.f_8924_, player.m_20148_());
        long now = System.currentTimeMillis();
        for (String id : regionIds) {
            // Region grants are keyed "server:region": on server alpha, region spawn checks target
            // "alpha:spawn".
            if (AccessRules.has(grants, AccessGrant.Kind.REGION,
                    TeleportConfig.serverName() + ":" + id, now))
                return true;
        }
        return false;
    }

    // ---- the denial loop -----------------------------------------------------------------

    /** Where a denial came from, so a later grant can resume the trip. Short-lived and
     * bound to the spot: waiting too long or walking away voids it. */
    private record Trip(AccessGrant.Kind kind, String target, Runnable retry,
            ResourceKey<Level> level, Vec3 pos, long at) {
    }
    private static final Map<UUID, Trip> TRIPS = new HashMap<>();
    static final long TRIP_MS = 120_000L;
    static final double TRIP_REACH = 8.0;

    /** Tells a refused player why and which token opens the way (with its hint), then opens
     * the choose popup when they have no main server, or the denial popup otherwise. */
    public static void deny(ServerPlayer player, AccessGrant.Kind kind, String target) {
        deny(player, kind, target, null);
    }

    /** As above, remembering a retry that resumeTrip may run once the refused grant is
     * obtained, if the player is still on the same level and within reach of the spot. */
    public static void deny(ServerPlayer player, AccessGrant.Kind kind, String target,
            @Nullable Runnable retry) {
        // A denial without a retry clears any earlier trip, so an old retry cannot run after an
        // unrelated grant.
        if (retry != null) {
            TRIPS.put(player.m_20148_(), new Trip(kind, target, retry, player.m_9236_().m_46472_(),
                    player.m_20182_(), System.currentTimeMillis()));
        } else {
            TRIPS.remove(player.m_20148_());
        }
        boolean hasMain = mainServer(player) != null;
        if (kind == AccessGrant.Kind.SERVER) {
            tell(player, "access.denied_server", target);
            if (!hasMain) tell(player, "access.no_main");
        } else {
            tell(player, "access.denied_region");
        }
        TokenAssignment assigned = tokenFor(player.f_8924_, kind, target);
        if (assigned != null) {
            String name = "Access Token " + TokenAssignment.roman(assigned.token());
            if (assigned.hint().isEmpty()) {
                tell(player, "access.denied_token", name);
            } else {
                tell(player, "access.denied_hint", name, assigned.hint());
            }
        }
        // The choose popup only appears when there is at least one restricted server to pick.
        // Otherwise the plain denial popup is shown.
        if (kind == AccessGrant.Kind.SERVER && !hasMain && !restricted(player.f_8924_).isEmpty()) {
            showChoose(player);
        } else {
            reoffer(player, kind, target);
        }
    }

    /** Re-open the plain denial popup. */
    public static void reoffer(ServerPlayer player, AccessGrant.Kind kind, String target) {
        TokenAssignment assigned = tokenFor(player.f_8924_, kind, target);
        // With no token assigned, the popup gets token 0, 0 rent hours and an empty hint.
        BandPackets.sendPopup(player, new AccessPopup(AccessPopup.Type.DENIED, target,
                assigned == null ? 0 : assigned.token(), assigned == null ? 0 : assigned.rentHours(),
                assigned == null ? "" : assigned.hint(), mainServer(player) == null, List.of(),
                BspCore.coins(player), BspCore.teleportPieces(player)));
    }

    /** Runs the remembered retry when the grant just obtained is the one that was refused
     * and the trip is still on. */
    public static void resumeTrip(ServerPlayer player, AccessGrant.Kind kind, String target) {
        Trip trip = TRIPS.get(player.m_20148_());
        if (trip == null || trip.kind() != kind || !trip.target().equalsIgnoreCase(target)) return;
        // The trip is dropped before the checks, so a retry runs at most once. A stale or distant
        // trip is discarded rather than kept for a later grant.
        TRIPS.remove(player.m_20148_());
        if (!tripStillOn(trip.at(), System.currentTimeMillis(),
                trip.level().equals(player.m_9236_().m_46472_()),
                trip.pos().m_82554_(player.m_20182_()))) return;
        trip.retry().run();
    }

    /** Pure: the conditions under which a recorded refusal may resume. */
    static boolean tripStillOn(long refusedAt, long now, boolean sameLevel, double moved) {
        // A refusal at 1000 ms stays resumable until 121000 ms (difference 120000 ≤ TRIP_MS).
        // Moving 8.0 blocks still passes; 8.01 does not. A different level always fails.
        return sameLevel && now - refusedAt <= TRIP_MS && moved <= TRIP_REACH;
    }

    /** The price line for full or rent access: "off" when not sold, "free" for a zero
     * price, else the amount in coins or pieces. */
    public static Component describePrice(TokenPrice price,
            boolean full, int rentHours) {
        if (!price.sells(full)) {
            return Component.m_237115_(full ? "message.bsp_teleport.access.price_full_off"
                    : "message.bsp_teleport.access.price_rent_off");
        }
        int amount = price.price(full);
        // Zero or negative prices read as free. Amounts use grouping in the default locale, so
        // 12500 shows as 12,500.
        Component cost = amount <= 0
                ? Component.m_237115_("message.bsp_teleport.access.amount_free")
                : Component.m_237110_(price.pieces(full)
                        ? "message.bsp_teleport.access.amount_pieces"
                        : "message.bsp_teleport.access.amount_coins",
                        String.format("%,d", amount));
        return full
                ? Component.m_237110_("message.bsp_teleport.access.price_full", cost)
                : Component.m_237110_("message.bsp_teleport.access.price_rent",
                        TokenPrice.describeLength(rentHours), cost);
    }

    /** Pick-your-main menu, listing the restricted servers with their holder counts. */
    public static void showChoose(ServerPlayer player) {
        List<AccessPopup.ServerChoice> servers = new ArrayList<>();
        for (String server : restricted(player.f_8924_)) {
            // Servers missing from the counts show zeros.
            int[] c = counts.getOrDefault(server, new int[3]);
            TokenAssignment token = tokenFor(player.f_8924_, AccessGrant.Kind.SERVER, server);
            servers.add(new AccessPopup.ServerChoice(server,
                    token == null ? 0 : token.token(), c[0], c[1], c[2]));
        }
        // The choose popup carries no token, hint or coin and piece figures.
        BandPackets.sendPopup(player, new AccessPopup(AccessPopup.Type.CHOOSE, "", 0, 0, "",
                mainServer(player) == null, servers, 0, 0));
    }

    /** Client answers from the access popups, server side. */
    public static void handle(ServerPlayer player, AccessAction action,
            String arg) {
        switch (action) {
            case CHOOSE_OPEN -> showChoose(player);
            case CHOOSE -> chooseMain(player, arg);
            default -> {
            }
        }
    }

    // ---- grant and revoke ----------------------------------------------------------------

    /** Grant (upgrade/extend as the rules say). Returns null, or the refusal reason. */
    public static @Nullable String grant(MinecraftServer server, UUID id, AccessGrant.Kind kind,
            String target, AccessGrant.Tier tier, int rentHours) {
        long now = System.currentTimeMillis();
        List<AccessGrant> current = currentGrants(server, id);
        String refusal = AccessRules.refuse(current, kind, target, tier, now);
        if (refusal != null) return refusal;
        AccessGrant incoming = new AccessGrant(id, kind, target, tier,
                tier == AccessGrant.Tier.RENT ? now + AccessRules.rentMs(rentHours) : 0L, now);
        List<AccessGrant> updated = AccessRules.apply(current, incoming, now);
        store(server, id, updated);
        // Saves the grant as merged by the rules, not the incoming one, since apply may have
        // upgraded or extended it.
        AccessGrant saved = AccessRules.find(updated, kind, target);
        if (network() && saved != null) Storage.accessSaved(saved);
        WARNED.remove(id);
        refreshCounts(server);
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) sync(online);
        return null;
    }

    /** Revoke one grant. */
    public static boolean revoke(MinecraftServer server, UUID id, AccessGrant.Kind kind,
            String target) {
        List<AccessGrant> current = currentGrants(server, id);
        AccessGrant gone = AccessRules.find(current, kind, target);
        // Nothing matching: no store, no sync, false.
        if (gone == null) return false;
        List<AccessGrant> updated = new ArrayList<>(current);
        updated.remove(gone);
        store(server, id, updated);
        // Deletes by the stored grant's target casing, not the argument's.
        if (network()) Storage.accessDeleted(id, kind, gone.target());
        refreshCounts(server);
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) sync(online);
        return true;
    }

    private static void store(MinecraftServer server, UUID id, List<AccessGrant> grants) {
        TeleportData.get(server).replaceAccess(id, grants);
        // TeleportData is always written. The in-memory cache is kept in step only in network
        // mode, and only for a player online here, whose logout drops it again.
        if (network() && server.m_6846_().m_11259_(id) != null) GRANTS.put(id, new ArrayList<>(grants));
    }

    // ---- using a token item --------------------------------------------------------------

    public static void useToken(ServerPlayer player, ItemStack stack) {
        if (!(stack.m_41720_() instanceof AccessTokenItem token)) return;
        if (!enabled()) {
            tell(player, "access.disabled");
            return;
        }
        TokenAssignment assigned = tokens(player.f_8924_).get(token.index());
        if (assigned == null) {
            tell(player, "access.token_unassigned", TokenAssignment.roman(token.index()));
            return;
        }
        AccessGrant.Tier tier = AccessTokenItem.tierOf(stack);
        // Hours on the stack win when positive. Otherwise the token's assigned rent length
        // applies.
        int hours = AccessTokenItem.hoursOf(stack) > 0
                ? AccessTokenItem.hoursOf(stack) : assigned.rentHours();
        String refusal = grant(player.f_8924_, player.m_20148_(), assigned.kind(),
                assigned.target(), tier, hours);
        if (refusal != null) {
            tell(player, refusal, assigned.target());
            return;
        }
        // The stack is only used up after the grant succeeded. A refusal keeps the token.
        if (!player.m_7500_()) stack.m_41774_(1);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.6f, 1.4f);
        if (tier == AccessGrant.Tier.RENT) {
            tell(player, "access.granted_rent", assigned.target(),
                    AccessGrant.describeLeft(AccessRules.rentMs(hours)));
        } else {
            tell(player, "access.granted", assigned.target(),
                    Component.m_237115_("message.bsp_teleport.access.tier_full"));
        }
        sync(player);
    }

    // ---- network sync --------------------------------------------------------------------

    private static final Map<UUID, AccessSync> LAST_SENT = new ConcurrentHashMap<>();

    public static void sync(ServerPlayer player) {
        long now = System.currentTimeMillis();
        List<AccessSync.Grant> grants = new ArrayList<>();
        for (AccessGrant g : grantsOf(player.f_8924_, player.m_20148_())) {
            if (g.active(now)) {
                grants.add(new AccessSync.Grant(g.kind(), g.target(), g.tier(),
                        g.tier() == AccessGrant.Tier.RENT ? g.remainingMs(now) : 0));
            }
        }
        List<AccessSync.Count> countList = new ArrayList<>();
        for (String server : restricted(player.f_8924_)) {
            int[] c = counts.getOrDefault(server, new int[3]);
            countList.add(new AccessSync.Count(server, c[0], c[1], c[2]));
        }
        AccessSync sync = new AccessSync(enabled(), grants, new ArrayList<>(tokens(player.f_8924_).values()),
                new ArrayList<>(restricted(player.f_8924_)), countList);
        // put stores the new snapshot and returns the previous one, so the packet is skipped only
        // when it equals what this player was last sent. This depends on AccessSync equality.
        // Clearing the entry on logout makes the next login send again.
        if (sync.equals(LAST_SENT.put(player.m_20148_(), sync))) return;
        BandPackets.sendAccess(player, sync);
    }

    private static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) sync(player);
    }

    // ---- self-service: main server -------------------------------------------------------

    /** Grants the chosen restricted server as the player's main. */
    public static boolean chooseMain(ServerPlayer player, String server) {
        if (!enabled()) return fail(player, "access.disabled");
        if (!isRestricted(player.f_8924_, server)) return fail(player, "access.main_unknown", server);
        String refusal = grant(player.f_8924_, player.m_20148_(), AccessGrant.Kind.SERVER,
                properName(player.f_8924_, server), AccessGrant.Tier.MAIN, 0);
        // The refusal message gets the current main server as its argument.
        if (refusal != null) return fail(player, refusal, mainServer(player));
        tell(player, "access.main_set", server);
        AccessShops.afterChoice(player);
        return true;
    }

    /** The config-cased name of a restricted server. */
    public static String properName(MinecraftServer server, String name) {
        // An unknown name is returned unchanged.
        for (String s : restricted(server)) if (s.equalsIgnoreCase(name)) return s;
        return name;
    }

    // ---- admin control -------------------------------------------------------------------

    public static void setRestricted(MinecraftServer server, String name, boolean on) {
        TeleportData.get(server).setRestricted(name, on);
        if (network()) {
            // Adds the name as given but removes case-insensitively, so every casing of the name
            // is dropped.
            if (on) RESTRICTED.add(name); else RESTRICTED.removeIf(s -> s.equalsIgnoreCase(name));
            Storage.restrictedSet(name, on);
        }
        syncAll(server);
    }

    public static void setToken(MinecraftServer server, TokenAssignment token) {
        TeleportData.get(server).setToken(token);
        if (network()) {
            TOKENS.put(token.token(), token);
            Storage.tokenSaved(token);
        }
        syncAll(server);
    }

    public static void clearToken(MinecraftServer server, int token) {
        TeleportData.get(server).deleteToken(token);
        if (network()) {
            TOKENS.remove(token);
            Storage.tokenDeleted(token);
        }
        syncAll(server);
    }

    // ---- network replicas ----------------------------------------------------------------

    public static void replaceSettings(List<TokenAssignment> tokens, List<String> servers) {
        // The network replica replaces both sets wholesale. Nothing local survives.
        TOKENS.clear();
        tokens.forEach(t -> TOKENS.put(t.token(), t));
        RESTRICTED.clear();
        RESTRICTED.addAll(servers);
        warnNoLobby();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) syncAll(server);
    }

    public static void replaceCounts(Map<String, int[]> loaded) {
        // The loaded map is kept by reference, and counts() hands out this same map without
        // copying.
        counts = loaded;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) syncAll(server);
    }

    private static void refreshCounts(MinecraftServer server) {
        if (network()) {
            Storage.reloadAccessCounts();
            return;
        }
        Map<String, int[]> out = new HashMap<>();
        long now = System.currentTimeMillis();
        for (List<AccessGrant> list : TeleportData.get(server).allAccess().values()) {
            for (AccessGrant g : list) {
                if (g.kind() != AccessGrant.Kind.SERVER || !g.active(now)) continue;
                int[] c = out.computeIfAbsent(g.target(), k -> new int[3]);
                // Slot 0 counts main, 1 full, and any other tier lands in 2 (rent). Expired and
                // region grants are left out.
                c[g.tier() == AccessGrant.Tier.MAIN ? 0 : g.tier() == AccessGrant.Tier.FULL ? 1 : 2]++;
            }
        }
        counts = out;
        syncAll(server);
    }

    /** A grants-mutated notice: refresh the notifier's sessions and the live counts. */
    public static void onNotice(MinecraftServer server, String uuidText) {
        // An empty player id signals a settings change rather than a grants change.
        if (uuidText.isEmpty()) { // No player named: reload the shared settings and counts
            Storage.reloadAccessSettings();
            Storage.reloadAccessCounts();
            return;
        }
        // An unparsable id only skips the player reload. Counts are still reloaded below.
        try {
            UUID id = UUID.fromString(uuidText);
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null) {
                // Only an online player's grants are reloaded. Others load at login.
                Storage.loadAccess(id, grants -> {
                    GRANTS.put(id, grants);
                    sync(online);
                });
            }
        } catch (IllegalArgumentException ignored) {
        }
        Storage.reloadAccessCounts();
    }

    /**
     * When what the player made since the reset is kept, their cached state is kept and only counts
     * and their view are refreshed.
     */
    public static void forget(MinecraftServer server, UUID id, boolean keptNew) {
        if (!keptNew) {
            GRANTS.remove(id);
            WARNED.remove(id);
            TRIPS.remove(id);
        }
        refreshCounts(server);
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) sync(online);
    }

    public static void forgetAll(MinecraftServer server) {
        GRANTS.clear();
        WARNED.clear();
        TRIPS.clear();
        refreshCounts(server);
        syncAll(server);
    }

    // ---- lifecycle + duty ----------------------------------------------------------------

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (network()) {
            UUID id = player.m_20148_();
            Storage.loadAccess(id, grants -> {
                // Only a player still here is cached, as their logout has dropped the cache. A
                // grant or revoke made since the login has cached a later read, which stays.
                if (!player.m_9232_()) {
                    GRANTS.putIfAbsent(id, grants);
                    sync(player);
                    checkArrival(player);
                }
            });
        } else {
            sync(player);
            checkArrival(player);
        }
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the last snapshot makes the next login send a full sync.
        LAST_SENT.remove(event.getEntity().m_20148_());
        GRANTS.remove(event.getEntity().m_20148_());
        WARNED.remove(event.getEntity().m_20148_());
        TRIPS.remove(event.getEntity().m_20148_());
    }

    /** Arriving somewhere you have no access to: explain, then bounce to the lobby, then
     * the main server, then the first open server. */
    private static void checkArrival(ServerPlayer player) {
        String here = TeleportConfig.serverName();
        if (mayEnter(player, here)) return;
        tell(player, "access.bounced", here);
        // The denial runs before the bounce so the message and popup reach the player before they
        // are moved.
        deny(player, AccessGrant.Kind.SERVER, here);
        bounce(player, false);
    }

    /** Send a player off this server: main then lobby, or lobby then main, then any other
     * known server that is up and open to them; disconnect them if there is none. */
    private static void bounce(ServerPlayer player, boolean mainFirst) {
        if (!Messenger.enabled()) {
            // Without a messenger there is nowhere else to go, so the empty name means the local
            // spawn.
            sendTo(player, "", true); // Single server: fall back to the local spawn
            return;
        }
        String here = TeleportConfig.serverName();
        String lobby = lobby(player.f_8924_);
        String main = mainServer(player);
        // Arrays.asList accepts null, so a missing main server or an empty lobby can sit in the
        // order; the loop skips them. Known servers follow, and duplicates are harmless because
        // the first acceptable one wins.
        List<String> order = new ArrayList<>(mainFirst
                ? Arrays.asList(main, lobby) : Arrays.asList(lobby, main));
        order.addAll(PlayerDirectory.servers());
        for (String candidate : order) {
            if (candidate == null || candidate.isEmpty() || candidate.equalsIgnoreCase(here)
                    || !PlayerDirectory.isOnline(candidate) || !mayEnter(player, candidate)) continue;
            sendTo(player, candidate, true);
            return;
        }
        BSPTeleport.LOGGER.warn("{} has no access to {} and no other server is up for them; "
                + "disconnected", player.m_36316_().getName(), here);
        // Reached only when no candidate is online and enterable: the player is disconnected.
        player.f_8906_.m_9942_(Component.m_237110_(
                "message.bsp_teleport.access.nowhere", here));
    }

    /** The lobby server: configured, else the global spawn warp's home server. */
    public static String lobby(MinecraftServer server) {
        // A configured lobby wins. Otherwise the global spawn warp's server is used, and an empty
        // result means no lobby.
        String configured = TeleportConfig.getOr(TeleportConfig.ACCESS_LOBBY, "");
        if (!configured.isEmpty()) return configured;
        String warp = TeleportConfig.getOr(TeleportConfig.GLOBAL_SPAWN_WARP, "");
        if (!warp.isEmpty()) {
            Warp global = TeleportData.get(server).warp(warp);
            if (global != null) return global.position().server();
        }
        return "";
    }

    /** Place them on this server's spawn (empty or own server name), or forward them to a
     * remote server's spawn, or just onto that server when its spawn is unknown. */
    private static void sendTo(ServerPlayer player, String server, boolean warnIfNoSpawn) {
        // An empty name or this server's own name means the local spawn. warnIfNoSpawn only
        // decides whether a missing spawn is logged; the player stays put either way.
        if (server.isEmpty() || server.equals(TeleportConfig.serverName())) {
            Position spawn = TeleportActions.spawnPosition(player);
            if (spawn != null) {
                TeleportService.INSTANCE.place(player, spawn.toDestination(""));
            } else if (warnIfNoSpawn) {
                // No spawn here: leave them where they are
                BSPTeleport.LOGGER.warn("No spawn to send {} to on {}", player.m_36316_().getName(),
                        TeleportConfig.serverName());
            }
            return;
        }
        Storage.spawnOf(server, remote -> {
            // Placement is skipped when the player check here fails.
            if (player.m_9232_()) return;
            if (remote != null) {
                TeleportService.INSTANCE.place(player, remote.toDestination(""));
            } else {
                TeleportService.INSTANCE.placeOnServer(player, server); // No spawn known: just that server
            }
        });
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !enabled()) return;
        MinecraftServer server = event.getServer();
        int tick = server.m_129921_();
        // At 20 ticks a second, counts are reconciled about once a minute and rent is checked
        // about once a second.
        if (tick % 1200 == 0) refreshCounts(server); // Reconcile the counters
        if (tick % 20 != 0) return;
        long now = System.currentTimeMillis();
        // Iterates a copy because bounce may disconnect a player while the list is being walked.
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            for (AccessGrant g : grantsOf(server, player.m_20148_())) {
                if (g.tier() != AccessGrant.Tier.RENT) continue;
                long left = g.remainingMs(now);
                String key = g.kind() + ":" + g.target();
                if (left <= 0) {
                    // Expired rent is revoked before the notice. Only rent on this very server
                    // bounces the player, main first, and admins are never bounced.
                    revoke(server, player.m_20148_(), g.kind(), g.target());
                    tell(player, "access.ran_out", g.target());
                    // Rent for the server they are standing on ran out: send them elsewhere
                    if (g.kind() == AccessGrant.Kind.SERVER
                            && g.target().equalsIgnoreCase(TeleportConfig.serverName())
                            && !Permissions.isAdmin(player)) {
                        bounce(player, true);
                    }
                    continue;
                }
                int stage = AccessRules.warningStage(left);
                Map<String, Integer> warned = WARNED.computeIfAbsent(player.m_20148_(),
                        k -> new HashMap<>());
                // Warning stages only rise per grant key, so each stage is announced once. grant()
                // clears WARNED so a renewed rent starts over.
                if (stage > warned.getOrDefault(key, 0)) {
                    warned.put(key, stage);
                    player.m_5661_(Component.m_237110_("message.bsp_teleport.access.ends_in",
                            g.target(), AccessGrant.describeLeft(left)), true);
                }
            }
        }
    }

    /** Register the region exemption and warn when no lobby is set. */
    public static void onServerStarted(ServerStartedEvent event) {
        RegionGuard.registerAccessExemption();
        warnNoLobby();
        // In network mode the counts come from storage instead.
        if (!network()) refreshCounts(event.getServer()); // Single-server: local counters
    }

    private static boolean warnedNoLobby;

    /** Warns once when neither access.lobbyServer nor a global spawn warp is set. */
    private static void warnNoLobby() {
        // Warns at most once per run. The flag resets when the server stops.
        if (warnedNoLobby || !enabled()) return;
        if (TeleportConfig.getOr(TeleportConfig.ACCESS_LOBBY, "").isEmpty()
                && TeleportConfig.getOr(TeleportConfig.GLOBAL_SPAWN_WARP, "").isEmpty()) {
            warnedNoLobby = true;
            BSPTeleport.LOGGER.warn("access.lobbyServer is empty and there is no global spawn warp: "
                    + "players without access here go to their main server or the first open server "
                    + "that is up. Set access.lobbyServer to choose.");
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        warnedNoLobby = false;
        GRANTS.clear();
        WARNED.clear();
        TOKENS.clear();
        RESTRICTED.clear();
    }

    // ---- Bulletin Band -------------------------------------------------------------------

    public static List<BandData.AccessEntry> bandEntries(ServerPlayer player) {
        List<BandData.AccessEntry> out = new ArrayList<>();
        if (!enabled()) return out;
        long now = System.currentTimeMillis();
        List<AccessGrant> grants = grantsOf(player.f_8924_, player.m_20148_());
        for (String server : restricted(player.f_8924_)) {
            AccessGrant g = AccessRules.find(grants, AccessGrant.Kind.SERVER, server);
            // Missing or expired grants read as "none". Otherwise it is the lowercase tier name.
            String state = g == null || !g.active(now) ? "none" : g.tier().name().toLowerCase(Locale.ROOT);
            String left = g != null && g.tier() == AccessGrant.Tier.RENT && g.active(now)
                    ? AccessGrant.describeLeft(g.remainingMs(now)) : "";
            TokenAssignment token = tokenFor(player.f_8924_, AccessGrant.Kind.SERVER, server);
            out.add(new BandData.AccessEntry(server, state, left, token == null ? 0 : token.token()));
        }
        return out;
    }

    /** Human label for a grant's tier. */
    public static Component describeTier(AccessGrant g, long now) {
        return switch (g.tier()) {
            case MAIN -> Component.m_237115_("message.bsp_teleport.access.tier_main");
            case FULL -> Component.m_237115_("message.bsp_teleport.access.tier_full");
            case RENT -> Component.m_237110_("message.bsp_teleport.access.tier_rent",
                    AccessGrant.describeLeft(g.remainingMs(now)));
        };
    }

    /** All of a player's grants. */
    public static Collection<AccessGrant> all(MinecraftServer server, UUID id) {
        return grantsOf(server, id);
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        tell(player, key, args);
        return false;
    }
}
