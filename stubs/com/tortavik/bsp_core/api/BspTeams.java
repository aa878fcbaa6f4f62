// Stand-in for BSP-Core's teams: teams keep members and a leader, teams share alliances, and each change is posted on the Forge bus.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.api.event.TeamEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class BspTeams {

    public static final class Team {
        private final UUID id = UUID.randomUUID();
        private final String name;
        @Nullable
        private final ChatFormatting colour;
        /** Member names by id, in the order they joined. */
        private final Map<UUID, String> members = new LinkedHashMap<>();
        private UUID leader;
        @Nullable
        private String alliance;

        Team(String name, @Nullable ChatFormatting colour, UUID leader) {
            this.name = name;
            this.colour = colour;
            this.leader = leader;
        }

        public UUID id() {
            return id;
        }

        public String name() {
            return name;
        }

        @Nullable
        public ChatFormatting colour() {
            return colour;
        }

        public UUID leader() {
            return leader;
        }

        public List<UUID> members() {
            synchronized (BspTeams.class) {
                return List.copyOf(members.keySet());
            }
        }
    }

    /** {@code server} is "" where this server does not know it. */
    public record Member(UUID uuid, String name, boolean leader, boolean onlineHere, String server, long seenMs) {
    }

    public record Alliance(String name) {
    }

    public record Ally(UUID uuid, String name, String teamName, @Nullable ChatFormatting colour, String server,
                       String dimension, Optional<BlockPos> pos, long seenMs) {
    }

    private static final Map<UUID, Team> TEAMS = new LinkedHashMap<>();
    /** When each member was last seen on this server. */
    private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();
    /** The other server of the network that each member is online on, as BSP-Core hears it. */
    private static final Map<UUID, String> ELSEWHERE = new ConcurrentHashMap<>();
    private static String teleportsBy = "";
    private static String allyTeleportsBy = "";

    private BspTeams() {
    }

    public static synchronized void teleportsHandledBy(String modId) {
        teleportsBy = modId;
    }

    public static synchronized void allyTeleportsHandledBy(String modId) {
        allyTeleportsBy = modId;
    }

    public static synchronized Optional<Team> teamOf(MinecraftServer server, UUID player) {
        return TEAMS.values().stream().filter(t -> t.members.containsKey(player)).findFirst();
    }

    public static synchronized Optional<Team> team(MinecraftServer server, UUID teamId) {
        return Optional.ofNullable(TEAMS.get(teamId));
    }

    public static synchronized List<Member> members(MinecraftServer server, UUID teamId) {
        Team team = TEAMS.get(teamId);
        List<Member> out = new ArrayList<>();
        if (team != null) {
            team.members.forEach((id, name) -> {
                boolean here = server.m_6846_().m_11259_(id) != null;
                out.add(new Member(id, name, id.equals(team.leader), here, where(id, here), seen(id, here)));
            });
        }
        return out;
    }

    public static synchronized boolean allied(MinecraftServer server, UUID a, UUID b) {
        Team ta = teamOf(server, a).orElse(null);
        Team tb = teamOf(server, b).orElse(null);
        return ta != null && tb != null && ta != tb && ta.alliance != null && ta.alliance.equals(tb.alliance);
    }

    public static synchronized Optional<Alliance> allianceOf(MinecraftServer server, UUID player) {
        return teamOf(server, player).filter(t -> t.alliance != null).map(t -> new Alliance(t.alliance));
    }

    /** The members of the other teams in the player's alliance. */
    public static synchronized List<Ally> allies(MinecraftServer server, UUID player) {
        Team own = teamOf(server, player).orElse(null);
        List<Ally> out = new ArrayList<>();
        if (own == null || own.alliance == null) {
            return out;
        }
        for (Team team : TEAMS.values()) {
            if (team != own && own.alliance.equals(team.alliance)) {
                team.members.forEach((id, name) -> {
                    ServerPlayer p = server.m_6846_().m_11259_(id);
                    out.add(new Ally(id, name, team.name, team.colour, where(id, p != null),
                            p == null ? "" : p.m_284548_().m_46472_().m_135782_().toString(),
                            p == null ? Optional.empty() : Optional.of(p.m_20183_()), seen(id, p != null)));
                });
            }
        }
        return out;
    }

    /** The other server the player is online on; "" when here or known on none. */
    private static String where(UUID player, boolean here) {
        return here ? "" : ELSEWHERE.getOrDefault(player, "");
    }

    /** The player is online on that other server of the network ("" for none). */
    public static void onlineOn(UUID player, String serverId) {
        ELSEWHERE.put(player, serverId);
    }

    private static long seen(UUID player, boolean online) {
        if (online || !ELSEWHERE.getOrDefault(player, "").isEmpty()) {
            SEEN.put(player, System.currentTimeMillis());
        }
        return SEEN.getOrDefault(player, 0L);
    }

    // --- changes, each posted on the Forge bus ----------------------------------------------

    /**
     * Puts the player in the team named {@code teamName}, founding it (with {@code colour} and the
     * player as leader) when there is none; the player leaves any other team first.
     */
    public static synchronized void join(MinecraftServer server, String teamName, @Nullable ChatFormatting colour,
                                         UUID player, String playerName) {
        Team team = byName(teamName);
        if (team != null && team.members.containsKey(player)) {
            return;
        }
        leave(server, player);
        TeamEvent event;
        if (team == null) {
            team = new Team(teamName, colour, player);
            TEAMS.put(team.id, team);
            event = new TeamEvent.Created(server, team.id, player);
        } else {
            event = new TeamEvent.Joined(server, team.id, player);
        }
        team.members.put(player, playerName);
        SEEN.put(player, System.currentTimeMillis());
        post(event);
    }

    /** Takes the player out of their team: a leaving leader hands it to the next member, the last one out disbands it. */
    public static synchronized void leave(MinecraftServer server, UUID player) {
        Team team = teamOf(server, player).orElse(null);
        if (team == null) {
            return;
        }
        team.members.remove(player);
        if (team.members.isEmpty()) {
            leaveAlliance(server, team.name);
            TEAMS.remove(team.id);
        }
        post(new TeamEvent.Left(server, team.id, player));
        if (team.members.isEmpty()) {
            post(new TeamEvent.Disbanded(server, team.id));
        } else if (team.leader.equals(player)) {
            team.leader = team.members.keySet().iterator().next();
            post(new TeamEvent.LeaderChanged(server, team.id));
        }
    }

    /** Puts the team in the alliance named {@code allianceName}, allied with the other teams in it. */
    public static synchronized void ally(MinecraftServer server, String teamName, String allianceName) {
        Team team = byName(teamName);
        if (team == null || allianceName.equals(team.alliance)) {
            return;
        }
        leaveAlliance(server, teamName);
        team.alliance = allianceName;
        post(new TeamEvent.Allied(server, team.id));
    }

    /** Takes the team out of its alliance; an alliance left with one team breaks. */
    public static synchronized void leaveAlliance(MinecraftServer server, String teamName) {
        Team team = byName(teamName);
        if (team == null || team.alliance == null) {
            return;
        }
        String alliance = team.alliance;
        team.alliance = null;
        List<Team> rest = TEAMS.values().stream().filter(t -> alliance.equals(t.alliance)).toList();
        if (rest.size() == 1) {
            rest.get(0).alliance = null;
            post(new TeamEvent.AllianceBroken(server, team.id));
        } else {
            post(new TeamEvent.AllianceLeft(server, team.id));
        }
    }

    @Nullable
    private static Team byName(String name) {
        return TEAMS.values().stream().filter(t -> t.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }
}
