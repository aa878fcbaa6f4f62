// Stand-in for BSP-Core's season events: a season's end (a full reset or a season reset) and a player wiped by it, posted on the Forge bus.
package com.tortavik.bsp_core.api.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class SeasonEvent extends Event {

    private final MinecraftServer server;

    public SeasonEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Ended extends SeasonEvent {
        private final int endedNumber;
        private final boolean fullReset;
        private final boolean seasonReset;
        private final boolean origin;
        private final long resetMs;

        /** A season end that is no season reset; {@code reason} is not kept. */
        public Ended(MinecraftServer server, int endedNumber, boolean fullReset, String reason) {
            this(server, endedNumber, fullReset, false, false, 0);
        }

        /** {@code origin}: the reset was started on this server, at {@code resetMs}. */
        public Ended(MinecraftServer server, int endedNumber, boolean fullReset, boolean seasonReset,
                     boolean origin, long resetMs) {
            super(server);
            this.endedNumber = endedNumber;
            this.fullReset = fullReset;
            this.seasonReset = seasonReset;
            this.origin = origin;
            this.resetMs = resetMs;
        }

        public int getEndedNumber() {
            return endedNumber;
        }

        public boolean isFullReset() {
            return fullReset;
        }

        public boolean isSeasonReset() {
            return seasonReset;
        }

        public boolean isOrigin() {
            return origin;
        }

        public long getResetMs() {
            return resetMs;
        }
    }

    /** A player whose data the season reset wiped. */
    public static class Wiped extends SeasonEvent {
        private final ServerPlayer player;
        private final boolean newPlayer;

        public Wiped(ServerPlayer player, boolean newPlayer) {
            super(player.f_8924_);
            this.player = player;
            this.newPlayer = newPlayer;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public boolean isNewPlayer() {
            return newPlayer;
        }
    }
}
