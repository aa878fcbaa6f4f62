// Stand-in for Region Guard's remote message event: a message published by a server of the network, posted on the Forge bus.
package com.tortavik.bsp_region_guard.api.event;

import net.minecraftforge.eventbus.api.Event;

public class RemoteMessageEvent extends Event {

    private final String kind;
    private final String payload;
    private final String source;

    public RemoteMessageEvent(String kind, String payload, String source) {
        this.kind = kind;
        this.payload = payload;
        this.source = source;
    }

    public String kind() {
        return kind;
    }

    public String payload() {
        return payload;
    }

    /** The server that published it. */
    public String source() {
        return source;
    }
}
