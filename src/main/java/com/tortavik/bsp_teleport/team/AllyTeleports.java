package com.tortavik.bsp_teleport.team;

import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Teleports to players of allied teams. The asker sends a request; the teleport only
    starts once the ally accepts, and the alliance is checked again before the move. */
public final class AllyTeleports {
    /** How long an ask stays pending. */
    public static final int ASK_SECONDS = 30;

    /** Players waiting on an ally teleport, mapped to the ally they are going to. */
    private static final Map<UUID, UUID> MOVING = new HashMap<>();
    /** The last ask of each player, to block repeated asks to the same ally. */
    private static final Map<UUID, Asked> ASKED = new HashMap<>();

    private AllyTeleports() {}

    /**
     * The ally asked and the time in epoch milliseconds until which a repeat ask to that ally is
     * refused.
     */
    private record Asked(UUID ally, long until) {}

    /** An allied player and where they were last seen. */
    public record Ally(UUID uuid, String name, String teamName, int colour,
            boolean onlineHere, String server, String dimension,
            @Nullable BlockPos pos, long seenMs) {
        /**
         * A non-empty server name counts as online elsewhere in the network, even when the ally is
         * not on this server.
         */
        public boolean online() {
            return onlineHere || !server.isEmpty();
        }
    }

    /**
     * Asks an allied player for a teleport; the teleport starts once they accept.
     */
    public static boolean ask(ServerPlayer player, UUID target) {
        MinecraftServer server = player.f_8924_;
        if (target.equals(player.m_20148_())) return fail(player, "team.self");

        Ally ally = find(BspCore.allies(server, player.m_20148_()), target);
        // The ally must be in this player's ally list and also pass a fresh alliance check.
        if (ally == null || !BspCore.allied(server, player.m_20148_(), target)) {
            return fail(player, "ally.not_ally");
        }

        long now = System.currentTimeMillis();
        Asked pending = ASKED.get(player.m_20148_());
        // Only a repeat ask to the same ally is blocked, and only until it expires. An ask to
        // another ally replaces this record at the put below.
        if (pending != null && pending.ally().equals(target) && pending.until() > now) {
            return fail(player, "ally.already_asked", ally.name());
        }
        String refusal = refusal(server, player.m_20148_(), target);
        if (refusal != null) return fail(player, refusal, ally.name());

        // A player may have only one pending teleport or teammate ask at a time.
        if (Teleports.isWaiting(player) || TeamTeleports.isAsking(player)) {
            return fail(player, "already_waiting");
        }
        if (!ally.online()) return fail(player, "team.offline", ally.name());
        // An ally on another server can only be reached through the messenger.
        if (!ally.onlineHere() && !Messenger.enabled()) {
            return fail(player, "team.unreachable", ally.name(), ally.server());
        }

        String team = BspCore.teamOf(server, player.m_20148_()).map(BspCore.TeamInfo::name).orElse("");
        if (!TeleportRequests.sendAlly(player, ally.name(), team)) return false;
        // The ask is recorded only after the request was sent, so a failed send does not block a
        // retry. For example, now = 1000 gives until = 31000; the 1000L keeps the product a long.
        ASKED.put(player.m_20148_(), new Asked(target, now + ASK_SECONDS * 1000L));
        return true;
    }

    /** The ask was answered or dropped; a new ask may follow. */
    public static void answered(UUID asker) {
        ASKED.remove(asker);
    }

    /**
     * The message key suffix explaining why an ally teleport may not start or go on,
     * or null if it may.
     */
    @Nullable
    public static String refusal(MinecraftServer server, UUID asker, UUID ally) {
        // The alliance is checked first, then the asker's stealing, then the ally's, so only the
        // first refusal is reported.
        if (!BspCore.allied(server, asker, ally)) return "ally.ended";
        if (BspCore.isStealing(server, asker)) return "ally.you_stealing";
        if (BspCore.isStealing(server, ally)) return "ally.they_stealing";
        return null;
    }

    /**
     * Tells the asker and returns false if the ally teleport is refused; things may
     * have changed since the ask.
     */
    private static boolean allowed(ServerPlayer asker, UUID ally, String allyName) {
        String refusal = refusal(asker.f_8924_, asker.m_20148_(), ally);
        if (refusal == null) return true;
        tell(asker, refusal, allyName);
        return false;
    }

    /** Starts the teleport to the ally once they accepted, if the alliance still stands. */
    public static boolean start(ServerPlayer asker, UUID ally, String allyName, Destination destination) {
        // The ask is cleared before the checks, so a new ask is allowed even if this start is
        // refused.
        answered(asker.m_20148_());
        if (!allowed(asker, ally, allyName)) return false;
        UUID id = asker.m_20148_();
        // Checked again right before the move; a refusal hands on null.
        Teleports.BeforeMove again = then -> {
            // The player leaves MOVING before the final check, so recheck cannot cancel a move
            // that is already being decided.
            MOVING.remove(id);
            then.accept(allowed(asker, ally, allyName)
                    ? new AccessChecks.Paid(id, "Ally teleport", 0, 0, List.of())
                    : null);
        };
        boolean started = Teleports.start(asker, destination, Component.m_237113_(allyName),
                TeleportKind.ALLY, again);
        // Only tracked while actually waiting as an ally teleport. A start that does not leave an
        // ally wait is never added.
        if (started && Teleports.waitingKind(asker) == TeleportKind.ALLY) MOVING.put(id, ally);
        return started;
    }

    /** Cancels waiting ally teleports whose alliance has ended. */
    public static void recheck(MinecraftServer server) {
        // The iterator's remove lets entries be dropped during the loop.
        var it = MOVING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer asker = server.m_6846_().m_11259_(e.getKey());
            // Logged-out askers and teleports no longer waiting as ally are dropped without a
            // message.
            if (asker == null || Teleports.waitingKind(asker) != TeleportKind.ALLY) {
                it.remove();
                continue;
            }
            if (!BspCore.allied(server, e.getKey(), e.getValue())) {
                it.remove();
                Teleports.cancel(asker, "ally.ended_cancel");
            }
        }
        // Runs on every call, even when MOVING is empty.
        TeleportRequests.dropAllyRequests(server);
    }

    /** The ally with the given uuid, or null. */
    @Nullable
    public static Ally find(List<Ally> allies, UUID uuid) {
        for (Ally a : allies) if (a.uuid().equals(uuid)) return a;
        return null;
    }

    public static void forget(UUID id) {
        MOVING.remove(id);
        ASKED.remove(id);
    }

    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        MOVING.remove(event.getEntity().m_20148_());
        ASKED.remove(event.getEntity().m_20148_());
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        tell(player, key, args);
        return false;
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }
}
