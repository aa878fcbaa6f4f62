package com.tortavik.bsp_teleport.compat;

import com.tortavik.bsp_teleport.BSPTeleport;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import net.minecraftforge.fml.ModList;

/**
 * BSP-Server Utilities' Streamer Mode, as far as bsp-teleport needs it: whether a named
 * data id is set to be hidden right now.
 *
 * <p>The api is reached reflectively; when the companion is absent or its api cannot be
 * used, nothing is hidden.
 */
public final class ServerUtilities {

    public static final String MODID = "bsp_server_utilities";

    /** The companion's Streamer Mode api class. */
    public static final String STREAMER_MODE = "com.tortavik.bsp_server_utilities.api.StreamerMode";

    /** Ids of the coordinates this mod draws. */
    public static final String BAND_COORDINATES = "bsp_teleport:band_coordinates";
    public static final String PORTAL_COORDINATES = "bsp_teleport:portal_coordinates";

    /**
     * invokeExact needs the call site to match this type exactly: a String argument and a
     * (boolean) result.
     */
    private static final MethodType HIDES_NOW = MethodType.methodType(boolean.class, String.class);

    private static volatile boolean looked;
    @Nullable
    private static volatile MethodHandle hidesNow;
    private static volatile boolean warned;

    private ServerUtilities() {}

    /**
     * Whether BSP-Server Utilities has Streamer Mode hiding {@code id} right now.
     *
     * <p>{@code false} whenever the companion is absent or its api cannot be reached.
     */
    public static boolean hidesNow(String id) {
        MethodHandle h = handle();
        if (h == null) {
            return false;
        }
        try {
            // The (boolean) cast is part of the exact type; without it the call throws
            // WrongMethodTypeException, which is caught below.
            return (boolean) h.invokeExact(id);
        } catch (Throwable t) {
            // Warn only once.
            if (!warned) {
                // resolve() and clear() reset warned, so a fresh resolution can warn once more.
                warned = true;
                BSPTeleport.LOGGER.warn("BSP-Server Utilities' Streamer Mode could not be asked about {} (coordinates are drawn): {}", id, t.toString());
            }
            return false;
        }
    }

    @Nullable
    private static MethodHandle handle() {
        // Double-checked on the volatile flag. hidesNow is written before looked becomes true, so
        // a reader that sees looked also sees the handle.
        if (!looked) {
            synchronized (ServerUtilities.class) {
                if (!looked) {
                    // When the mod is absent nothing is logged, but looked is still set, so the
                    // check is not repeated until clear().
                    if (ModList.get() != null && ModList.get().isLoaded(MODID)) {
                        String failure = resolve(STREAMER_MODE);
                        if (failure == null) {
                            BSPTeleport.LOGGER.info("BSP-Server Utilities found: Streamer Mode can hide the band's and the portal screen's coordinates");
                        } else {
                            BSPTeleport.LOGGER.warn("BSP-Server Utilities is loaded but its Streamer Mode api could not be used ({}): coordinates are always drawn", failure);
                        }
                    }
                    looked = true;
                }
            }
        }
        return hidesNow;
    }

    /**
     * Hooks up {@code className}'s static {@code hidesNow(String)}. Returns the failure
     * this found, or null. {@link #handle} resolves it from {@link #STREAMER_MODE}.
     */
    @Nullable
    public static String resolve(String className) {
        // The old handle is dropped first, so a failed resolve leaves no handle rather than the
        // previous one.
        hidesNow = null;
        warned = false;
        try {
            Class<?> api = Class.forName(className, false, ServerUtilities.class.getClassLoader());
            hidesNow = MethodHandles.publicLookup().findStatic(api, "hidesNow", HIDES_NOW);
            return null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return e.toString();
        } finally {
            // Set even on failure, so handle() does not retry a failed resolution.
            looked = true;
        }
    }

    /** Forgets what resolved, so the next ask looks again. */
    public static void clear() {
        synchronized (ServerUtilities.class) {
            hidesNow = null;
            warned = false;
            looked = false;
        }
    }

    /** Whether the api came up on this load. */
    public static boolean isPresent() {
        // Calling this triggers the one-time lookup if it has not run yet.
        return handle() != null;
    }
}
