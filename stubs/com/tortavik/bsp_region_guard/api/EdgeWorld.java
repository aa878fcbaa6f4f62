// Stand-in for Region Guard's edge world: a world on a server, its border, and where each side leads (null: nowhere).
package com.tortavik.bsp_region_guard.api;

import java.util.Map;

import javax.annotation.Nullable;

public record EdgeWorld(String server, String dimension, @Nullable Border border, Map<String, Link> links) {

    /** The world a side leads to, and the side one arrives on. */
    public record Link(String server, String dimension, String side) {
    }
}
