package com.tortavik.bsp_teleport.network;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.storage.NetworkConfig;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.team.TeamTeleports;
import com.tortavik.bsp_teleport.teleport.RandomTeleport;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.TeleportService;
import com.tortavik.bsp_teleport.teleport.Teleports;
import com.tortavik.bsp_teleport.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The cluster link: JSON messages between servers over Redis pub/sub.
 *
 * The wire version is part of the channel name, so servers speaking
 * different wire versions don't see each other's messages.
 */
public final class Messenger {
    /**
     * All servers in a cluster must share this value, since changing it moves this server to a
     * different channel where servers on the old value can't hear it.
     */
    public static final int WIRE_VERSION = 1;

    @Nullable
    private static RedisLink link;

    /**
     * Holds one handler per channel name. The map is concurrent because registration and lookup
     * may happen on different threads.
     */
    private static final Map<String, BiConsumer<String, String>> CUSTOM =
            new ConcurrentHashMap<>();

    private Messenger() {
    }

    public static boolean enabled() {
        return link != null;
    }

    /**
     * One-line description of the Redis link: what was attempted and
     * what happened.
     */
    public static String status() {
        // Read into a local once so the null check and describe() use the same link even if
        // stopping clears the field meanwhile.
        RedisLink l = link;
        if (TeleportConfig.singlePlayer()) return "redis: off (single player)";
        return l == null
                ? (TeleportConfig.redis() ? "redis: not started" : "redis: off")
                : "redis: " + l.describe();
    }

    /**
     * Open the Redis link when Redis messaging is configured; otherwise
     * the server keeps going on its own.
     */
    public static void onServerStarted(ServerStartedEvent event) {
        RegionGuard.checkServerName();
        if (!TeleportConfig.redis()) return;

        // For example, cluster "main" gives channel "bsp_teleport:main:v1".
        String channel = "bsp_teleport:" + TeleportConfig.REDIS_CLUSTER.get() + ":v" + WIRE_VERSION;
        RedisLink l = new RedisLink(NetworkConfig.REDIS_HOST.get(), NetworkConfig.REDIS_PORT.get(),
                NetworkConfig.REDIS_PASSWORD.get(), NetworkConfig.REDIS_SSL.get(),
                NetworkConfig.REDIS_DB.get(), channel, Messenger::onRaw);
        // Assigned before start() so that send(), including the list request below, already finds
        // the link.
        link = l;
        l.start();
        // The subscriber thread reports success or the exact failure
        // once it has tried.
        BSPTeleport.LOGGER.info("Redis messaging on: {}:{} channel {}; "
                        + "the subscriber reports when it connects",
                NetworkConfig.REDIS_HOST.get(), NetworkConfig.REDIS_PORT.get(), channel);
        // A fresh link knows nothing: ask everyone for their lists.
        send(new Message(Message.Type.PLAYER_LIST_REQUEST, Message.To.ALL, "*"));
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        RedisLink l = link;
        if (l == null) return;
        // The "down" flag makes receivers drop this server at once instead of waiting for it to go
        // stale. It is sent before the field is cleared, because send() returns false once link is
        // null.
        send(new Message(Message.Type.PLAYER_LIST, Message.To.ALL, "*")
                .put("names", "").put("down", "true"));
        // Cleared before close() so other callers stop picking up a link that is being shut.
        link = null;
        l.close();
        // Without this, remote entries would carry over into a later start.
        PlayerDirectory.clear();
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A login changes this server's list, so it is republished now rather than at the next
            // heartbeat.
            publishPlayerList(player.f_8924_, null);
        }
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A disconnecting player is still in the list at this point;
            // exclude them so the remote lists don't keep a ghost until
            // the next heartbeat.
            publishPlayerList(player.f_8924_, player);
        }
    }

    /**
     * The heartbeat: every 600 ticks (30 seconds) refresh this server's
     * player list and drop stale entries from the directory.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so this runs once per tick. Without a link nothing could be
        // sent.
        if (event.phase != TickEvent.Phase.END || link == null) return;
        // The modulo lets one tick in 600 through. At 30 seconds this is a third of
        // PlayerDirectory.STALE_MS, so a live server is never pruned between reports.
        if (event.getServer().m_129921_() % 600 != 0) return;
        publishPlayerList(event.getServer(), null);
        PlayerDirectory.prune();
    }

    // ---- transport ------------------------------------------------------

    /**
     * Send a message out to other servers. Returns false when no link is
     * up — callers report "not reachable" rather than pretending it worked.
     */
    public static boolean send(Message message) {
        RedisLink l = link;
        if (l == null) return false;
        // Overwrites whatever the caller set. Receivers use the source both to drop their own echo
        // and to key the player directory.
        message.source = TeleportConfig.serverName();
        // Also false when a link exists but publishing fails.
        return l.publish(message.toJson());
    }

    // ---- the player directory -------------------------------------------

    private static void publishPlayerList(MinecraftServer server, @Nullable ServerPlayer leaving) {
        if (link == null) return;
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Compared by identity, so only the exact leaving player object is left out.
            if (p != leaving) names.add(p.m_36316_().getName());
        }
        // Advertises rtp only under the same two conditions onRtpRequest needs to answer with a
        // spot.
        boolean rtp = RandomTeleport.enabled()
                && RandomTeleport.arrivalWorld(server) != null;
        send(new Message(Message.Type.PLAYER_LIST, Message.To.ALL, "*")
                .put("names", String.join(",", names))
                .put("rtp", String.valueOf(rtp)));
    }

    /** Re-send this server's player list. */
    public static void announce(MinecraftServer server) {
        publishPlayerList(server, null);
    }

    // ---- notices: home, warp and spawn data is broadcast world state ----

    public static void homesChanged(UUID owner) {
        send(new Message(Message.Type.HOMES_CHANGED, Message.To.ALL, "*")
                .put("uuid", owner.toString()));
    }

    public static void homesWiped() {
        send(new Message(Message.Type.HOMES_WIPED, Message.To.ALL, "*"));
    }

    public static void warpsChanged() {
        send(new Message(Message.Type.WARPS_CHANGED, Message.To.ALL, "*"));
    }

    /**
     * Ask the given server to apply a command to one of its portals.
     */
    public static boolean portalCommand(String server, String rowId, String command) {
        return send(new Message(Message.Type.PORTAL_DO, Message.To.SERVER, server)
                .put("id", rowId).put("command", command));
    }

    /** An access file changed; tell the other servers. */
    public static void accessChanged(String uuid) {
        send(new Message(Message.Type.ACCESS_CHANGED, Message.To.ALL, "*").put("uuid", uuid));
    }

    private static volatile boolean portalNoticeWaiting;

    /**
     * A portal was added or removed. Edits often arrive in bursts, so
     * the notice is debounced: one broadcast 40 ticks after the first
     * change.
     */
    public static void portalsChanged() {
        // Later calls inside the 40-tick window stop here, so five edits in that window give one
        // broadcast. The flag is cleared before sending, so a change after that point schedules a
        // new notice.
        if (portalNoticeWaiting) return;
        portalNoticeWaiting = true;
        Scheduler.later(40, () -> {
            portalNoticeWaiting = false;
            send(new Message(Message.Type.PORTALS_CHANGED, Message.To.ALL, "*"));
        });
    }

    /** Show a line in a player's chat, wherever they happen to be connected. */
    public static boolean tell(String playerName, String text) {
        return send(new Message(Message.Type.TELL, Message.To.PLAYER, playerName)
                .put("text", text));
    }

    /**
     * Publish an integration-defined payload to every server. Channels
     * without a subscriber there are ignored.
     */
    public static boolean publishCustom(String channel, String payload) {
        return send(new Message(Message.Type.CUSTOM, Message.To.ALL, "*")
                .put("channel", channel).put("payload", payload));
    }

    /** Register the handler for a custom channel, replacing any earlier one. */
    public static void subscribeCustom(String channel, BiConsumer<String, String> handler) {
        // The concurrent map rejects null, so a null channel or handler throws here.
        CUSTOM.put(channel, handler);
    }

    // ---- receiving ------------------------------------------------------

    private static void onRaw(String json) {
        Message message;
        try {
            // Malformed input is logged and dropped instead of propagating into the subscriber.
            // Only RuntimeException is caught.
            message = Message.fromJson(json);
        } catch (RuntimeException e) {
            BSPTeleport.LOGGER.warn("Bad message from Redis: {}", e.getMessage());
            return;
        }
        // Each server must have its own name. Two servers sharing a name would ignore each other's
        // messages as echoes.
        if (message.source.equals(TeleportConfig.serverName())) return;   // our own echo

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server the message is dropped.
        if (server == null) return;
        // Everything affecting the world happens on the server thread.
        server.execute(() -> handle(server, message));
    }

    private static void handle(MinecraftServer server, Message m) {
        // Messages addressed to another server stop here; ALL messages pass.
        if (m.to == Message.To.SERVER && !m.target.equals(TeleportConfig.serverName())) return;

        // Player-addressed messages reach every server, and only the one where the name is online
        // (case-insensitively) acts. The cases below that use player rely on this.
        ServerPlayer player = m.to == Message.To.PLAYER ? find(server, m.target) : null;
        if (m.to == Message.To.PLAYER && player == null) return;

        switch (m.type) {
            case PLAYER_LIST -> {
                if (m.flag("down")) {
                    PlayerDirectory.markDown(m.source);
                } else {
                    // A server that doesn't report "rtp" is treated as
                    // having it on.
                    String payload = m.get("names");
                    // The empty check is needed because "".split(",") gives [""], which would list
                    // one blank name.
                    PlayerDirectory.update(m.source, payload.isEmpty()
                                    ? List.of() : List.of(payload.split(",")),
                            !"false".equals(m.get("rtp")));
                }
            }
            // Every server that hears the request answers with its own list.
            case PLAYER_LIST_REQUEST -> publishPlayerList(server, null);

            case HOMES_CHANGED -> {
                ServerPlayer owner = server.m_6846_()
                        .m_11259_(UUID.fromString(m.get("uuid")));
                // Only an owner online on this server is reloaded; otherwise the notice does
                // nothing here.
                if (owner != null) {
                    Storage.reloadHomes(owner);
                }
            }
            case HOMES_WIPED -> TeleportData.get(server).clearHomes();
            case WARPS_CHANGED -> {
                Storage.reloadWarps(server);
                // There is no separate spawn notice, so a warp notice reloads spawns as well.
                Storage.reloadSpawns();
            }
            case PORTALS_CHANGED -> Storage.reloadPortals(server);
            case PORTAL_DO -> Portals
                    .applyCommand(server, m.get("id"), m.get("command"));
            case ACCESS_CHANGED -> AccessService
                    .onNotice(server, m.get("uuid"));

            case TP_REQUEST -> {
                if (m.to == Message.To.ALL) {
                    // Iterates over a copy so the loop is unaffected if handling changes the
                    // player list.
                    for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
                        TeleportRequests.onRemoteRequest(p, m);
                    }
                } else {
                    TeleportRequests.onRemoteRequest(player, m);
                }
            }
            case TP_FORCE -> {
                Destination d = Destination.parse(m.get("destination"));
                TeleportService.INSTANCE.teleport(player, d);
                player.m_5661_(Component.m_237110_(
                        "message.bsp_teleport." + (m.get("reason").isEmpty()
                                ? "admin.moved" : m.get("reason")), m.get("by")), false);
            }
            case TP_ALL -> {
                // Returning here leaves handle(), so the named server moves nobody.
                if (m.get("skip").equals(TeleportConfig.serverName())) return;
                Destination d = Destination.parse(m.get("destination"));
                String exclude = m.get("exclude");
                for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
                    // Compared case-insensitively against the single excluded name.
                    if (p.m_36316_().getName().equalsIgnoreCase(exclude)) continue;
                    TeleportService.INSTANCE.teleport(p, d);
                    p.m_5661_(Component.m_237110_("message.bsp_teleport.admin.moved", m.get("by")), false);
                }
            }
            case SEND_ALL -> {
                if (m.get("to").equals(TeleportConfig.serverName())) return;   // they're already here
                for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
                    // The notice is shown only to players that sendToServer accepted.
                    if (TeleportService.INSTANCE.sendToServer(p, m.get("to"))) {
                        p.m_5661_(Component.m_237110_("message.bsp_teleport.admin.moved", m.get("by")), false);
                    }
                }
            }

            // Addressed to the asker by name so it reaches whichever server they are on. The
            // purpose is passed back unchanged.
            case POSITION_REQUEST -> send(new Message(Message.Type.POSITION_RESULT, Message.To.PLAYER, m.get("asker"))
                    .put("player", player.m_36316_().getName())
                    .put("position", Position.of(player).serialize())
                    .put("purpose", m.get("purpose")));
            case POSITION_RESULT -> {
                Position where = Position.parse(m.get("position"));
                String purpose = m.get("purpose");
                // "team" answers go to the team teleport, "here" answers
                // need no teleport; anything else moves the asker there.
                if ("team".equals(purpose)) {
                    TeamTeleports
                            .onPosition(player, m.get("player"), where);
                } else if (!"here".equals(purpose)) {
                    TeleportService.INSTANCE.teleport(player, where.toDestination(""));
                    player.m_5661_(Component.m_237110_("message.bsp_teleport.teleported",
                            Component.m_237113_(m.get("player"))), false);
                }
            }
            case TP_RESPONSE -> TeleportRequests.onRemoteResponse(player, m);

            case RTP_REQUEST -> onRtpRequest(server, m);
            case RTP_RESULT -> onRtpResult(player, m);

            case TELL -> player.m_5661_(Component.m_237113_(m.get("text")), false);

            case CUSTOM -> {
                // Unknown channels are dropped on the floor.
                BiConsumer<String, String> handler = CUSTOM.get(m.get("channel"));
                // Runs on the server thread and gets the sending server's name and the payload.
                if (handler != null) handler.accept(m.source, m.get("payload"));
            }
        }
    }

    @Nullable
    public static ServerPlayer find(MinecraftServer server, String name) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // First case-insensitive match wins; null when the name isn't online here.
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    // ---- cross-server random teleport -----------------------------------

    /**
     * Ask another server to find a random landing spot for this player;
     * the answer comes back as an RTP_RESULT.
     */
    public static boolean requestRandomSpot(ServerPlayer player, String targetServer) {
        return requestRandomSpot(player, targetServer, "");
    }

    /** With a portal id, the answer is handed to that portal. */
    public static boolean requestRandomSpot(ServerPlayer player, String targetServer, String portal) {
        // The uuid becomes the owner passed to RandomTeleport.find on the answering server. An
        // empty portal means a plain random teleport.
        return send(new Message(Message.Type.RTP_REQUEST, Message.To.SERVER, targetServer)
                .put("player", player.m_36316_().getName())
                .put("uuid", player.m_20148_().toString())
                .put("portal", portal));
    }

    // best-effort flood control against message spam at asked hosts
    private static final Map<String, Long> RTP_LAST = new ConcurrentHashMap<>();

    /**
     * Keyed by player name. A request within 4 s of the last accepted one is dropped with no
     * reply: with accepts at t=0 s, a request at 3 s is dropped and one at 5 s is accepted.
     */
    private static void onRtpRequest(MinecraftServer server, Message m) {
        long now = System.currentTimeMillis();
        Long last = RTP_LAST.get(m.get("player"));
        if (last != null && now - last < 4_000) return;
        RTP_LAST.put(m.get("player"), now);
        // Entries older than 60 s are removed on every request, so the map only holds recent
        // askers.
        RTP_LAST.values().removeIf(t -> now - t > 60_000);

        Message reply = new Message(Message.Type.RTP_RESULT, Message.To.PLAYER, m.get("player"))
                .put("portal", m.get("portal"));
        ServerLevel level = RandomTeleport.arrivalWorld(server);
        UUID owner = null;
        try {
            // An empty or malformed uuid yields a null owner instead of failing the request.
            owner = m.get("uuid").isEmpty() ? null : UUID.fromString(m.get("uuid"));
        } catch (IllegalArgumentException ignored) {
        }
        Position spot = RandomTeleport.enabled()
                && level != null
                ? RandomTeleport.find(level, null, owner) : null;
        if (spot == null) {
            // When rtp is enabled but there is no arrival world, the answer is "rtp.no_spot".
            reply.put("error", RandomTeleport.enabled()
                    ? "rtp.no_spot" : "rtp.disabled_there");
        } else {
            reply.put("position", spot.serialize());
        }
        // Addressed to the player's name, so only the server they are on acts on it.
        send(reply);
    }

    private static void onRtpResult(ServerPlayer player, Message m) {
        // RTP_RESULT is addressed to a player, which only ever lands on
        // the server they are on: no source check needed.
        if (!m.get("error").isEmpty()) {
            // The error is a translation-key suffix, with the answering server's name as its
            // argument.
            player.m_5661_(Component.m_237110_("message.bsp_teleport." + m.get("error"), m.source), false);
            return;
        }
        var spot = Position.parse(m.get("position"));
        // Portal-triggered: hand the spot to the portal.
        if (!m.get("portal").isEmpty()) {
            Portals.remoteRandomSpot(player, m.get("portal"), spot);
            return;
        }
        // Plain random teleport: start it like a local one.
        Teleports.start(player, spot.toDestination(""),
                Component.m_237110_("message.bsp_teleport.rtp.name_on", m.source),
                TeleportKind.RANDOM, null);
    }

    // ---- admin operations -----------------------------------------------

    /** Pull a player to a destination from anywhere in the cluster. */
    public static boolean forceMove(String playerName, Destination destination, String byName, String reasonKey) {
        return send(new Message(Message.Type.TP_FORCE, Message.To.PLAYER, playerName)
                .put("destination", destination.serialize())
                .put("by", byName)
                .put("reason", reasonKey));
    }

    /** Everyone, on one server (when target is set) or everywhere. */
    public static boolean moveAll(@Nullable String server, Destination destination, String byName, String exclude) {
        // An empty skip is passed when no server is to be skipped.
        return moveAll(server, destination, byName, exclude, "");
    }

    /**
     * Everyone on one server or everywhere. The server named in
     * skipServer ignores the message.
     */
    public static boolean moveAll(@Nullable String server, Destination destination, String byName, String exclude,
                                  String skipServer) {
        // A null server means a broadcast to every server.
        Message m = server == null
                ? new Message(Message.Type.TP_ALL, Message.To.ALL, "*")
                : new Message(Message.Type.TP_ALL, Message.To.SERVER, server);
        return send(m.put("destination", destination.serialize())
                .put("by", byName)
                .put("exclude", exclude)
                .put("skip", skipServer));
    }

    /** Move every player on every other server onto one server. */
    public static boolean sendAllEverywhere(String to, String byName) {
        return send(new Message(Message.Type.SEND_ALL, Message.To.ALL, "*")
                .put("to", to).put("by", byName));
    }

    /**
     * A server admin who isn't on the server in question can still move
     * everyone off it: the request goes there directly.
     */
    public static boolean sendAllFrom(String from, String to, String byName) {
        // Only the from server acts. There it is still ignored when to names that same server.
        return send(new Message(Message.Type.SEND_ALL, Message.To.SERVER, from)
                .put("to", to).put("by", byName));
    }

    /** tpa to a player who isn't on this server. */
    public static boolean askPosition(ServerPlayer asker, String playerName) {
        // "to" is neither "team" nor "here", so the answer teleports the asker to the player.
        return askPosition(asker, playerName, "to");
    }

    /**
     * Where is this player? The purpose rides along with the answer and
     * decides what happens to it.
     */
    public static boolean askPosition(ServerPlayer asker, String playerName, String purpose) {
        return send(new Message(Message.Type.POSITION_REQUEST, Message.To.PLAYER, playerName)
                .put("asker", asker.m_36316_().getName()).put("purpose", purpose));
    }
}
