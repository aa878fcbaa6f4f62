package com.tortavik.bsp_teleport.api;

/** Holds the live API instance. Package-private — set via {@link BspTeleportApiSetter}. */
final class BspTeleportApiHolder {
    /**
     * Written by BspTeleportApiSetter.set; null until the first call.
     */
    static BspTeleportApi INSTANCE;

    private BspTeleportApiHolder() {}
}
