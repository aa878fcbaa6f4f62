/*
 * Lets a player teleport to a member of their own team. A teammate online on this server is
 * reached at once by starting a TEAM teleport to their current position. A teammate on another
 * server needs a position request through Messenger, recorded in WAITING with a deadline.
 * onPosition consumes that record when the answer arrives and starts the teleport, while the
 * server tick drops records that ran out and tells the asker. WAITING holds at most one pending
 * ask per player and is cleared by forget and on logout.
 */
package com.tortavik.bsp_teleport.team;

import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.Teleports;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Teleports to teammates: on this server directly, on another server by asking
    the network for the teammate's position and going there once it arrives. */
public final class TeamTeleports {
    /** How long to wait for a remote teammate's position. */
    public static final int ANSWER_SECONDS = 5;

    /**
     * Pending remote asks keyed by the asker's UUID; isAsking exposes them so other teleport code
     * can refuse to start while one is open.
     */
    private static final Map<UUID, Ask> WAITING = new HashMap<>();

    /**
     * expiresAt is a wall-clock deadline in milliseconds, ANSWER_SECONDS after the ask was sent.
     */
    private record Ask(String targetName, String targetServer, long expiresAt) {}

    /** A team member and where they were last seen. */
    public record Mate(UUID uuid, String name, boolean leader, boolean onlineHere,
            String server, long seenMs) {
        /**
         * A non-empty server means the mate was last seen on another server.
         */
        public boolean online() {
            return onlineHere || !server.isEmpty();
        }
    }

    private TeamTeleports() {}

    /** Teleports to a member of the player's own team. */
    public static boolean go(ServerPlayer player, UUID target) {
        // The player must be in a team before the self check or the membership search run.
        Optional<BspCore.TeamInfo> team = BspCore.teamOf(player.f_8924_, player.m_20148_());
        if (team.isEmpty()) return fail(player, "team.not_in_team");
        if (target.equals(player.m_20148_())) return fail(player, "team.self");
        Mate mate = null;
        for (Mate m : BspCore.teamMembers(player.f_8924_, team.get().id())) {
            if (m.uuid().equals(target)) {
                mate = m;
                break;
            }
        }
        // Not a member of the player's team.
        if (mate == null) return fail(player, "team.not_teammate");
        // Membership is checked here; the Mate overload does not check it itself.
        return go(player, mate);
    }

    public static boolean go(ServerPlayer player, Mate mate) {
        // A player may have either a running teleport or an open remote ask, never both.
        if (Teleports.isWaiting(player) || WAITING.containsKey(player.m_20148_())) {
            return fail(player, "already_waiting");
        }

        // The local lookup comes before mate.server(), so a mate online here is reached without
        // the network whatever server their record names.
        ServerPlayer here = player.f_8924_.m_6846_().m_11259_(mate.uuid());
        if (here != null) {
            boolean started = Teleports.start(player, Position.of(here).toDestination(""),
                    here.m_5446_(), TeleportKind.TEAM, null);
            if (started) tell(here, "team.incoming", player.m_5446_());
            return started;
        }
        if (mate.server().isEmpty()) return fail(player, "team.offline", mate.name());
        // Short-circuiting means askPosition is only called with messaging enabled; a false return
        // also counts as unreachable.
        if (!Messenger.enabled() || !Messenger.askPosition(player, mate.name(), "team")) {
            return fail(player, "team.unreachable", mate.name(), mate.server());
        }
        // The ask is recorded only after the request went out, so a failed send leaves no entry.
        WAITING.put(player.m_20148_(), new Ask(mate.name(), mate.server(),
                System.currentTimeMillis() + ANSWER_SECONDS * 1000L));
        tell(player, "team.asking", mate.name(), mate.server());
        return true;
    }

    /** A remote teammate's position arrived; teleport there if it is the one asked for. */
    public static void onPosition(ServerPlayer asker, String targetName, Position where) {
        // Removing first means any answer, even one for another name, ends the pending ask; names
        // match case-insensitively.
        Ask ask = WAITING.remove(asker.m_20148_());
        if (ask == null || !ask.targetName().equalsIgnoreCase(targetName)) return;
        boolean started = Teleports.start(asker, where.toDestination(""),
                Component.m_237113_(targetName), TeleportKind.TEAM, null);
        if (started) {
            // The teammate is on another server, so the notice goes by name through Messenger as
            // plain text.
            Messenger.tell(targetName, Component.m_237110_(
                    "message.bsp_teleport.team.incoming", asker.m_36316_().getName()).getString());
        }
    }

    public static boolean isAsking(ServerPlayer player) {
        return WAITING.containsKey(player.m_20148_());
    }

    /** Once a second, drops asks that got no answer in time. */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) return;
        // Only one tick in twenty runs the sweep.
        if (event.getServer().m_129921_() % 20 != 0) return;
        long now = System.currentTimeMillis();
        var it = WAITING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // An ask sent at time t expires at t+5000 and is removed by the first sweep at or
            // after that; with sweeps only every twenty ticks it can outlive its deadline by up to
            // one interval.
            if (e.getValue().expiresAt() > now) continue;
            it.remove();
            ServerPlayer asker = event.getServer().m_6846_().m_11259_(e.getKey());
            if (asker != null) tell(asker, "team.no_answer", e.getValue().targetName());
        }
    }

    public static void forget(UUID id) {
        WAITING.remove(id);
    }

    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        WAITING.remove(event.getEntity().m_20148_());
    }

    /** The mate with the given uuid, or null. */
    @Nullable
    public static Mate find(List<Mate> mates, UUID uuid) {
        for (Mate m : mates) if (m.uuid().equals(uuid)) return m;
        return null;
    }

    /** «5 min ago» — empty for «we have never seen them». */
    public static String ago(long thenMs, long nowMs) {
        // Zero or a negative time means never seen.
        if (thenMs <= 0) return "";
        // Clamped so a time in the future reads as just now; 7,500,000 ms gives 7500 s, which
        // falls under a day and shows as 7500/3600 = "2 h ago".
        long seconds = Math.max(0, (nowMs - thenMs) / 1000);
        if (seconds < 60) return "just now";
        if (seconds < 3600) return (seconds / 60) + " min ago";
        if (seconds < 86400) return (seconds / 3600) + " h ago";
        return (seconds / 86400) + " d ago";
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        tell(player, key, args);
        return false;
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }
}
