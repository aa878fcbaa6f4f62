package com.tortavik.bsp_teleport.portal;

import java.util.Locale;

/**
 * A portal's assembly and destination state. Every state from
 * {@link #NO_DESTINATION} onwards has a valid frame.
 */
public enum PortalStatus {
    /** No frame found around the core. */
    NO_FRAME,
    /** The frame does not enclose an opening. */
    OPEN_FRAME,
    /** Frame is not a flat plane. */
    NOT_FLAT,
    /** More than one core shares the frame. */
    TWO_CORES,
    /** Frame or opening exceeds the size limits. */
    TOO_BIG,
    /** Opening partly blocked. */
    BLOCKED,
    /** Frame valid, but no usable destination. */
    NO_DESTINATION,
    /**
     * The order matters: frameOk compares ordinals, so states with a valid frame must stay at or
     * after NO_DESTINATION and failures must stay before it.
     */
    MISSING,
    LINK_IN_USE,
    WAITING,
    DOWN,
    READY;

    /** Translation key for the panel's status readout. */
    public String key() {
        // For example, READY gives "message.bsp_teleport.portal.status.ready".
        return "message.bsp_teleport.portal.status." + name().toLowerCase(Locale.ROOT);
    }

    /** Whether the frame itself is valid. */
    public boolean frameOk() {
        return this.ordinal() >= NO_DESTINATION.ordinal();
    }

}
