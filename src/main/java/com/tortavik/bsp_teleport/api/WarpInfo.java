/*
 * Immutable record of one warp: name, Destination, icon, restricted and portal flags.
 */
package com.tortavik.bsp_teleport.api;

public record WarpInfo(String name, Destination position, boolean restricted, String icon, boolean portal) {
}
