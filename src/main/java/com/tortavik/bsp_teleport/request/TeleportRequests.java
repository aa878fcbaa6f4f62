package com.tortavik.bsp_teleport.request;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.network.Message;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.team.AllyTeleports;
import com.tortavik.bsp_teleport.teleport.TeleportActions;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.Teleports;
import com.tortavik.bsp_teleport.util.Sounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

/**
 * Open teleport requests, on this server and across servers. A
 * request carries the sender's name, server and position, so it
 * can be answered from either side. Requests expire; stale ones
 * are refused when taken and swept periodically on server tick.
 *
 * <p>A request with an ally team is a team invite: the recipient
 * gets a formatted message with accept and deny keys, and
 * accepting it starts an ally teleport. Ally requests also carry
 * the asker's UUID, and the alliance is checked again when the
 * request is accepted.
 */
public final class TeleportRequests {

    /** Open requests, keyed by the target's lower-cased name. */
    private static final Map<String, Request> OPEN = new HashMap<>();

    /**
     * fromId holds the asker's UUID as text and is set only for team invites. A future expiresAt,
     * in epoch milliseconds, keeps the request valid.
     */
    private record Request(String fromName, String fromServer, Position fromPosition, boolean here, long expiresAt,
            String allyTeam, String fromId) {

        Request(String fromName, String fromServer, Position fromPosition, boolean here, long expiresAt) {
            // A player request gets an empty team and id, so ally() is false.
            this(fromName, fromServer, fromPosition, here, expiresAt, "", "");
        }

        boolean local() {
            return fromServer.equals(TeleportConfig.serverName());
        }

        /** True for team invites; player requests have an empty team. */
        boolean ally() {
            return !allyTeam.isEmpty();
        }
    }

    private TeleportRequests() {
    }

    /** {@code from} asks to visit {@code targetName}, or to have them come here ({@code here}). */
    public static void send(ServerPlayer from, String targetName, boolean here) {
        // Requests to oneself are refused before anything is built.
        if (from.m_36316_().getName().equalsIgnoreCase(targetName)) {
            tell(from, "request.self");
            return;
        }
        // The 1000L keeps the sum in long milliseconds. With the default 60 seconds, the request
        // expires 60 000 ms from now.
        long expiry = System.currentTimeMillis()
                + TeleportConfig.getOr(TeleportConfig.REQUEST_SECONDS, 60) * 1000L;
        Request request = new Request(from.m_36316_().getName(), TeleportConfig.serverName(),
                Position.of(from), here, expiry);

        ServerPlayer target = Messenger.find(from.f_8924_, targetName);
        if (target != null) {
            // An ignoring target gets the same reply as an unknown player.
            if (TeleportData.get(from.f_8924_).isIgnoring(target.m_20148_())) {
                tell(from, "request.unknown_player", targetName);
                return;
            }
            receive(target, request);
            tell(from, "request.sent", target.m_5446_());
            return;
        }

        String server = PlayerDirectory.serverOf(targetName);
        if (server == null) {
            tell(from, "request.unknown_player", targetName);
            return;
        }
        Messenger.send(new Message(Message.Type.TP_REQUEST, Message.To.PLAYER, targetName)
                .put("fromName", request.fromName())
                .put("fromPosition", request.fromPosition().serialize())
                .put("here", Boolean.toString(here))
                .put("expiresAt", Long.toString(expiry)));
        tell(from, "request.sent", Component.m_237113_(targetName));
    }

    /**
     * A team invite: the recipient reads it formatted, accepting
     * starts the ally teleport, denying ends the ask. Invites expire
     * after 30 seconds. A target that ignores requests is reported
     * to the asker. Returns false when the invite could not be
     * delivered.
     */
    public static boolean sendAlly(ServerPlayer from, String targetName, String team) {
        // Invites live as long as an ally ask, independent of REQUEST_SECONDS, and the messages
        // pass the same seconds.
        long expiry = System.currentTimeMillis() + AllyTeleports.ASK_SECONDS * 1000L;
        Request request = new Request(from.m_36316_().getName(), TeleportConfig.serverName(),
                Position.of(from), false, expiry, team.isEmpty() ? "?" : team, from.m_20148_().toString());

        ServerPlayer target = Messenger.find(from.f_8924_, targetName);
        if (target != null) {
            // Unlike a plain request, an ignored invite is reported to the asker as not taking
            // invites.
            if (TeleportData.get(from.f_8924_).isIgnoring(target.m_20148_())) {
                tell(from, "ally.not_taking", target.m_5446_());
                return false;
            }
            receive(target, request);
            tell(from, "ally.asked", target.m_5446_(), AllyTeleports.ASK_SECONDS);
            return true;
        }

        // The target must be listed on some server before the invite goes out, and a failed send
        // is reported as unreachable.
        if (PlayerDirectory.serverOf(targetName) == null) {
            tell(from, "team.offline", targetName);
            return false;
        }
        boolean sent = Messenger.send(new Message(Message.Type.TP_REQUEST, Message.To.PLAYER, targetName)
                .put("fromName", request.fromName())
                .put("fromPosition", request.fromPosition().serialize())
                .put("here", "false")
                .put("expiresAt", Long.toString(expiry))
                .put("allyTeam", request.allyTeam())
                .put("fromId", request.fromId()));
        if (!sent) {
            tell(from, "team.unreachable", targetName, PlayerDirectory.serverOf(targetName));
            return false;
        }
        tell(from, "ally.asked", Component.m_237113_(targetName), AllyTeleports.ASK_SECONDS);
        return true;
    }

    /** A request sent from another server to {@code target}. */
    public static void onRemoteRequest(ServerPlayer target, Message message) {
        // A missing or unparsable field throws here and the request is discarded, so the target
        // never hears of it.
        try {
            receive(target, new Request(message.get("fromName"), message.source,
                    Position.parse(message.get("fromPosition")), message.flag("here"),
                    Long.parseLong(message.get("expiresAt")),
                    message.get("allyTeam"), message.get("fromId")));
        } catch (RuntimeException e) {
            // malformed request, drop it
        }
    }

    /** Asks every other player, here and on other servers, to come to {@code from}. */
    public static void sendToAll(ServerPlayer from) {
        long expiry = System.currentTimeMillis()
                + TeleportConfig.getOr(TeleportConfig.REQUEST_SECONDS, 60) * 1000L;
        Request request = new Request(from.m_36316_().getName(), TeleportConfig.serverName(), Position.of(from),
                true, expiry);
        int count = 0;
        // Every local player shares one request object. The count covers only players on this
        // server, not those reached through the broadcast below.
        for (ServerPlayer target : from.f_8924_.m_6846_().m_11314_()) {
            if (target == from || TeleportData.get(from.f_8924_).isIgnoring(target.m_20148_())) {
                continue;
            }
            receive(target, request);
            count++;
        }
        Messenger.send(new Message(Message.Type.TP_REQUEST, Message.To.ALL, "*")
                .put("fromName", request.fromName())
                .put("fromPosition", request.fromPosition().serialize())
                .put("here", "true")
                .put("expiresAt", Long.toString(expiry)));
        tell(from, "request.sent_all", count);
    }

    /** Toggles whether the player ignores requests; returns the new state. Persists it. */
    public static boolean toggleIgnore(ServerPlayer player) {
        TeleportData data = TeleportData.get(player.f_8924_);
        boolean now = !data.isIgnoring(player.m_20148_());
        data.setIgnoring(player.m_20148_(), now);
        Storage.ignoringSet(player.m_20148_(), now);
        tell(player, now ? "request.ignoring_on" : "request.ignoring_off");
        return now;
    }

    private static void receive(ServerPlayer target, Request request) {
        // This check also covers requests arriving from other servers, which skip the sender-side
        // checks. A request whose sender carries the target's own name is dropped silently.
        if (TeleportData.get(target.f_8924_).isIgnoring(target.m_20148_())
                || request.fromName().equalsIgnoreCase(target.m_36316_().getName())) {
            return;
        }
        // Only one request is held per target, so a newer request replaces any still open one,
        // whoever sent it.
        OPEN.put(key(target), request);
        if (request.ally()) {
            target.m_5661_(Component.m_237110_("message.bsp_teleport.ally.received",
                    request.fromName(), request.allyTeam(),
                    TeleportActions.chatKey("message.bsp_teleport.ally.accept_key", "/tpaccept"),
                    TeleportActions.chatKey("message.bsp_teleport.ally.deny_key", "/tpdeny"),
                    AllyTeleports.ASK_SECONDS), false);
        } else {
            tell(target, request.here() ? "request.received_here" : "request.received",
                    Component.m_237113_(request.fromName()));
        }
        Sounds.request(target);
    }

    public static void accept(ServerPlayer target) {
        Request request = take(target);
        if (request == null) {
            return;
        }
        if (request.ally()) {
            acceptAlly(target, request);
            return;
        }
        // In a local request the requester and target are on this server. With here set, the
        // target moves to the requester; otherwise the requester moves to the target.
        if (request.local()) {
            ServerPlayer from = Messenger.find(target.f_8924_, request.fromName());
            if (from == null) {
                tell(target, "request.offline", request.fromName());
                return;
            }
            tell(from, "request.accepted", target.m_5446_());
            if (request.here()) {
                // we go to the requester
                Teleports.start(target, Position.of(from).toDestination(""), from.m_5446_(),
                        TeleportKind.REQUEST, null);
            } else {
                Teleports.start(from, Position.of(target).toDestination(""), target.m_5446_(),
                        TeleportKind.REQUEST, null);
            }
            return;
        }
        // cross-server: tell the requester where to meet you
        boolean sent = Messenger.send(new Message(Message.Type.TP_RESPONSE, Message.To.PLAYER, request.fromName())
                .put("accepted", "true")
                .put("here", Boolean.toString(request.here()))
                .put("recipientName", target.m_36316_().getName())
                .put("recipientPosition", Position.of(target).serialize()));
        // If the response cannot be delivered, the target does not move.
        if (!sent) {
            tell(target, "request.offline", request.fromName());
            return;
        }
        if (request.here()) {
            // we go to the position the requester sent
            Teleports.start(target, request.fromPosition().toDestination(""),
                    Component.m_237113_(request.fromName()), TeleportKind.REQUEST, null);
        }
    }

    public static void deny(ServerPlayer target) {
        Request request = take(target);
        if (request == null) {
            return;
        }
        tell(target, "request.denied_you", request.fromName());
        if (request.local()) {
            ServerPlayer from = Messenger.find(target.f_8924_, request.fromName());
            if (from != null) {
                // Unlocks the asker's pending ally ask, if any, before telling them of the denial.
                AllyTeleports.answered(from.m_20148_());
                tell(from, "request.denied", target.m_5446_());
            }
        } else {
            Messenger.send(new Message(Message.Type.TP_RESPONSE, Message.To.PLAYER, request.fromName())
                    .put("accepted", "false")
                    .put("recipientName", target.m_36316_().getName()));
        }
    }

    /**
     * Checks with AllyTeleports again before accepting; a refusal
     * is told to both the recipient and the asker.
     */
    private static void acceptAlly(ServerPlayer target, Request request) {
        UUID from;
        try {
            // The request has already been taken, so an unparsable sender id ends the invite
            // without any message.
            from = UUID.fromString(request.fromId());
        } catch (IllegalArgumentException e) {
            return;
        }

        // The alliance is checked again at accept time, because it may have ended since the invite
        // was sent.
        String refusal = AllyTeleports.refusal(target.f_8924_,
                from, target.m_20148_());
        if (refusal != null) {
            tell(target, "ally.not_now", request.fromName());
            refuseAsker(target, request, refusal);
            return;
        }
        if (request.local()) {
            ServerPlayer asker = Messenger.find(target.f_8924_, request.fromName());
            if (asker == null) {
                tell(target, "request.offline", request.fromName());
                return;
            }
            tell(asker, "request.accepted", target.m_5446_());
            // The asker's side runs the teleport, and the target is told it is coming only if it
            // started.
            if (AllyTeleports.start(asker, target.m_20148_(),
                    target.m_36316_().getName(), Position.of(target).toDestination(""))) {
                tell(target, "team.incoming", asker.m_5446_());
            }
            return;
        }
        boolean sent = Messenger.send(new Message(Message.Type.TP_RESPONSE, Message.To.PLAYER, request.fromName())
                .put("accepted", "true")
                .put("here", "false")
                .put("ally", "true")
                .put("recipientId", target.m_20148_().toString())
                .put("recipientName", target.m_36316_().getName())
                .put("recipientPosition", Position.of(target).serialize()));
        // The target is told the invite was accepted only if the response went out.
        tell(target, sent ? "ally.accepted_you" : "request.offline", request.fromName());
    }

    /** Unlocks the asker and tells them why the accept did not happen. */
    private static void refuseAsker(ServerPlayer target, Request request, String reason) {
        if (request.local()) {
            ServerPlayer asker = Messenger.find(target.f_8924_, request.fromName());
            if (asker != null) {
                AllyTeleports.answered(asker.m_20148_());
                tell(asker, reason, target.m_5446_());
            }
        } else {
            Messenger.send(new Message(Message.Type.TP_RESPONSE, Message.To.PLAYER, request.fromName())
                    .put("accepted", "false").put("reason", reason)
                    .put("recipientName", target.m_36316_().getName()));
        }
    }

    /**
     * Drops ally requests whose sender and recipient are no longer
     * allied: the recipient is told, and the asker is refused with
     * the reason "ally.ended".
     */
    public static void dropAllyRequests(MinecraftServer server) {
        // The explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, Request>> it = OPEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Request> e = it.next();
            Request r = e.getValue();
            ServerPlayer target = Messenger.find(server, e.getKey());
            // Requests for targets not on this server are kept, because their alliance cannot be
            // checked from here.
            if (!r.ally() || target == null) {
                continue;
            }
            UUID from;
            try {
                from = UUID.fromString(r.fromId());
            } catch (IllegalArgumentException ex) {
                continue;
            }
            if (!BspCore.allied(server, from, target.m_20148_())) {
                it.remove();
                tell(target, "ally.ask_dropped", r.fromName());
                refuseAsker(target, r, "ally.ended");
            }
        }
    }

    /** The target answered and we are the requester. */
    public static void onRemoteResponse(ServerPlayer from, Message message) {
        String recipient = message.get("recipientName");
        // A refusal unlocks the asker. Reasons starting with "ally." are shown as they are, and
        // anything else falls back to the plain denial message.
        if (!message.flag("accepted")) {
            AllyTeleports.answered(from.m_20148_());
            String reason = message.get("reason");
            tell(from, reason.startsWith("ally.") ? reason : "request.denied",
                    Component.m_237113_(recipient));
            return;
        }
        tell(from, "request.accepted", Component.m_237113_(recipient));
        if (message.flag("ally")) {
            // A response with an unparsable recipient id starts nothing.
            try {
                AllyTeleports.start(from,
                        UUID.fromString(message.get("recipientId")), recipient,
                        Position.parse(message.get("recipientPosition")).toDestination(""));
            } catch (IllegalArgumentException e) {
                // malformed answer, nothing to start
            }
            return;
        }
        // With here set, the recipient's server has already moved its player, so nothing moves
        // here.
        if (!message.flag("here")) {
            // we go to the recipient's position
            Position position = Position.parse(message.get("recipientPosition"));
            Teleports.start(from, position.toDestination(""),
                    Component.m_237113_(recipient), TeleportKind.REQUEST, null);
        }
    }

    /** Summary of an open request. */
    public record Open(String fromName, String fromServer, boolean here, int secondsLeft) {
    }

    /** The open request for a player; empty when none or stale. */
    public static Optional<Open> peek(ServerPlayer target) {
        Request r = OPEN.get(key(target));
        long left = r == null ? 0 : r.expiresAt() - System.currentTimeMillis();
        // A stale request is reported as absent but left in the map for take or the tick sweep to
        // remove. Seconds round up, so 1 ms left shows 1, 1000 ms shows 1 and 1001 ms shows 2.
        return r == null || left <= 0 ? Optional.empty()
                : Optional.of(new Open(r.fromName(), r.fromServer(),
                        r.here(), (int) ((left + 999) / 1000)));
    }

    @Nullable
    private static Request take(ServerPlayer target) {
        // The request is removed before the expiry check, so a stale request is cleared here as
        // well as refused.
        Request request = OPEN.remove(key(target));
        if (request == null || request.expiresAt() < System.currentTimeMillis()) {
            tell(target, "request.none");
            return null;
        }
        return request;
    }

    /** Map key: the player's name in lower case. */
    private static String key(ServerPlayer player) {
        // Locale.ROOT keeps the key the same whatever the default locale, which matters for
        // letters such as I.
        return player.m_36316_().getName().toLowerCase(Locale.ROOT);
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The sweep runs only at the end of a tick, and only when the server's counter is a
        // multiple of 100. At the normal 20 ticks per second that is every 5 seconds.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        OPEN.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
    }

    /** Admin hook: drops open requests to/from a player. */
    public static boolean forget(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        // The non-short-circuit | runs both removals, dropping requests held by the player and
        // requests sent by them. The result is true if either removed anything.
        return OPEN.keySet().removeIf(k -> k.equals(key))
                | OPEN.values().removeIf(r -> r.fromName().equalsIgnoreCase(name));
    }

    public static int forgetAll() {
        int n = OPEN.size();
        OPEN.clear();
        return n;
    }

    /** Test hook: an open request from a remote server. */
    public static void testOpen(String targetName, String fromName, Position at) {
        // The request carries a server name other than this one's own, so it reads as remote
        // unless this server has that name.
        OPEN.put(targetName.toLowerCase(Locale.ROOT), new Request(fromName, "BSP-Elsewhere", at,
                false, System.currentTimeMillis() + 60_000));
    }

    /** Test hook: is the addressed player holding a request? */
    public static boolean hasOpen(String targetName) {
        return OPEN.containsKey(targetName.toLowerCase(Locale.ROOT));
    }

    public static List<String> suggestions(MinecraftServer server) {
        return PlayerDirectory.allNames(server);
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }
}
