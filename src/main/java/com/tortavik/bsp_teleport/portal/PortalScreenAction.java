/*
 * Names the requests a portal screen can make: opening, setting or editing destinations, renaming,
 * colour, doors, activation mode, and rule changes.
 */
package com.tortavik.bsp_teleport.portal;

public enum PortalScreenAction {
    OPEN,
    DEST_WARP, DEST_RANDOM, DEST_HERE, DEST_LINK, DEST_NONE,
    NAME,
    COLOUR,
    DOORS,
    FLIP, ARRIVE_ONLY,
    ARRIVAL_LINE,
    // activation mode: manual / redstone / real time / game time
    MODE_MANUAL, MODE_REDSTONE, MODE_REAL, MODE_GAME,
    OPEN_NOW, CLOSE_NOW,
    LOCK, CLOSE_WHEN_DOWN, COOLDOWN, WARMUP,
    RULE_ADD, RULE_DEL,
    DEST_ADD, DEST_DEL, DEST_UP,
    DEST_LABEL
}
