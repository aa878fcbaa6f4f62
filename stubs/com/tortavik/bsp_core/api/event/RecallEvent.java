// Stand-in for BSP-Core's recall event: a recall of a player to another server, posted on the Forge bus for a mod to carry out.
package com.tortavik.bsp_core.api.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class RecallEvent extends Event {

    public static class CrossServer extends RecallEvent {
        @Nullable
        private final Player owner;
        private final String targetServer;
        private boolean handled;

        /** {@code owner} is null when the player is not on this server. */
        public CrossServer(@Nullable Player owner, String targetServer) {
            this.owner = owner;
            this.targetServer = targetServer;
        }

        @Nullable
        public Player getOwner() {
            return owner;
        }

        public String getTargetServer() {
            return targetServer;
        }

        public void setHandled() {
            handled = true;
        }
    }
}
