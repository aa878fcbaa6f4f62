package com.tortavik.bsp_teleport.teleport;

/** The kind of a teleport. */
public enum TeleportKind {
    /**
     * Passed to Teleports.start. rtp checks the cooldown of RANDOM.
     */
    HOME, WARP, SPAWN, BACK, RANDOM, REQUEST, PORTAL, TEAM, OTHER,
    ALLY, REGION
}
