// Stand-in for BSP-Core's player reset event: a player forgotten by a reset, posted on the Forge bus.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class PlayerResetEvent extends Event {

    public static class Forgotten extends PlayerResetEvent {
        private final MinecraftServer server;
        private final UUID player;
        private final String name;
        private final long resetMs;
        private final boolean origin;

        /** {@code origin}: the reset was made on this server, at {@code resetMs}. */
        public Forgotten(MinecraftServer server, UUID player, String name, long resetMs, boolean origin) {
            this.server = server;
            this.player = player;
            this.name = name;
            this.resetMs = resetMs;
            this.origin = origin;
        }

        public MinecraftServer getServer() {
            return server;
        }

        public UUID getPlayer() {
            return player;
        }

        public String getName() {
            return name;
        }

        public long getResetMs() {
            return resetMs;
        }

        public boolean isOrigin() {
            return origin;
        }
    }
}
