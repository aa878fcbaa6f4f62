// Stand-in for BSP-Core's team events: team and alliance changes, and team or ally teleport requests, posted on the Forge bus.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class TeamEvent extends Event {

    private final MinecraftServer server;
    private final UUID teamId;

    public TeamEvent(MinecraftServer server, UUID teamId) {
        this.server = server;
        this.teamId = teamId;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getTeamId() {
        return teamId;
    }

    /** A player of the team asks to teleport to {@code target}; the mod that carries it out marks it handled. */
    public abstract static class Request extends TeamEvent {
        private final ServerPlayer player;
        private final UUID target;
        private boolean handled;

        protected Request(MinecraftServer server, UUID teamId, ServerPlayer player, UUID target) {
            super(server, teamId);
            this.player = player;
            this.target = target;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public UUID getTarget() {
            return target;
        }

        public void setHandled() {
            handled = true;
        }
    }

    public static class TeleportRequest extends Request {
        public TeleportRequest(MinecraftServer server, UUID teamId, ServerPlayer player, UUID target) {
            super(server, teamId, player, target);
        }
    }

    public static class AllyTeleportRequest extends Request {
        public AllyTeleportRequest(MinecraftServer server, UUID teamId, ServerPlayer player, UUID target) {
            super(server, teamId, player, target);
        }
    }

    public static class Created extends TeamEvent {
        private final UUID leader;

        public Created(MinecraftServer server, UUID teamId, UUID leader) {
            super(server, teamId);
            this.leader = leader;
        }

        public UUID getLeader() {
            return leader;
        }
    }

    public static class Joined extends TeamEvent {
        private final UUID player;

        public Joined(MinecraftServer server, UUID teamId, UUID player) {
            super(server, teamId);
            this.player = player;
        }

        public UUID getPlayer() {
            return player;
        }
    }

    public static class Left extends TeamEvent {
        private final UUID player;

        public Left(MinecraftServer server, UUID teamId, UUID player) {
            super(server, teamId);
            this.player = player;
        }

        public UUID getPlayer() {
            return player;
        }
    }

    public static class LeaderChanged extends TeamEvent {
        public LeaderChanged(MinecraftServer server, UUID teamId) {
            super(server, teamId);
        }
    }

    public static class Disbanded extends TeamEvent {
        public Disbanded(MinecraftServer server, UUID teamId) {
            super(server, teamId);
        }
    }

    public static class Allied extends TeamEvent {
        public Allied(MinecraftServer server, UUID teamId) {
            super(server, teamId);
        }
    }

    public static class AllianceLeft extends TeamEvent {
        public AllianceLeft(MinecraftServer server, UUID teamId) {
            super(server, teamId);
        }
    }

    public static class AllianceBroken extends TeamEvent {
        public AllianceBroken(MinecraftServer server, UUID teamId) {
            super(server, teamId);
        }
    }
}
