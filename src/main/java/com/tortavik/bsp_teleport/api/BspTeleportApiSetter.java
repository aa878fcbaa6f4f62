package com.tortavik.bsp_teleport.api;

/**
 * Plugs in the live implementation without exposing a setter on the public interface.
 */
public final class BspTeleportApiSetter {
    private BspTeleportApiSetter() {}

    /**
     * Replaces any earlier instance; passing null makes get() return null again.
     */
    public static void set(BspTeleportApi api) {
        BspTeleportApiHolder.INSTANCE = api;
    }
}
