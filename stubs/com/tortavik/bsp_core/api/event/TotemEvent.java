// Stand-in for BSP-Core's totem events: the end of a steal, posted on the Forge bus.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public class TotemEvent extends Event {

    public static class StealEnded extends TotemEvent {
        private final UUID thief;
        private final boolean success;

        public StealEnded(UUID thief, boolean success) {
            this.thief = thief;
            this.success = success;
        }

        public UUID getThief() {
            return thief;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
