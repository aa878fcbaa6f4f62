package com.tortavik.bsp_teleport.compat;

import com.tortavik.bsp_teleport.BSPTeleport;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Optional bridge to BSP-InventorySync. Whether it is present is checked with
 * {@link net.minecraftforge.fml.ModList}, and the two api methods this mod uses
 * are resolved reflectively, so a missing or incompatible inventorysync leaves
 * the bridge absent.
 */
public final class BspInventorySync {
    public static final String MODID = "bsp_inventorysync";

    public static final String API = "com.tortavik.bsp_inventorysync.api.InventorySyncApi";

    /**
     * These types must match exactly: findStatic fails for any other signature, and invokeExact
     * needs the same types at the call site.
     */
    private static final MethodType BEGIN =
            MethodType.methodType(boolean.class, ServerPlayer.class, String.class);
    private static final MethodType CANCEL =
            MethodType.methodType(boolean.class, ServerPlayer.class);

    /** Null while absent; the single seam that means "no inventory mod here". */
    @Nullable
    private static MethodHandle begin;

    @Nullable
    private static MethodHandle cancel;

    private BspInventorySync() {
    }

    /** Call during init: resolves the bridge when inventorysync is loaded. */
    public static void init() {
        if (!ModList.get().isLoaded(MODID)) {
            BSPTeleport.LOGGER.info("BSP-InventorySync not loaded: departures leave the inventory save"
                    + " to the logout");
            return;
        }
        String failure = resolve(API);
        if (failure == null) {
            BSPTeleport.LOGGER.info("BSP-InventorySync found: departures start the inventory save"
                    + " before the switch");
        } else {
            BSPTeleport.LOGGER.warn("BSP-InventorySync is loaded but its api could not be used"
                    + " ({}): departures leave the inventory save to the logout", failure);
        }
    }

    /**
     * Resolves the two methods on the named class. Returns the failure text, or
     * null on success.
     */
    @Nullable
    public static String resolve(String className) {
        // Both are cleared first, so a failed resolve leaves the bridge absent and never half set.
        begin = null;
        cancel = null;
        try {
            // With false, the class is loaded but not initialized here.
            Class<?> api = Class.forName(className, false,
                    BspInventorySync.class.getClassLoader());
            // publicLookup finds only public members of a public class.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle b = lookup.findStatic(api, "beginTransfer", BEGIN);
            MethodHandle c = lookup.findStatic(api, "cancelTransfer", CANCEL);
            // Both are assigned only after both lookups succeed.
            begin = b;
            cancel = c;
            return null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Failures come back as text and are never thrown, so init cannot fail because of
            // inventorysync.
            return e.toString();
        }
    }

    /** Drops the bridge. */
    public static void clear() {
        begin = null;
        cancel = null;
    }

    public static boolean isPresent() {
        // resolve and clear always set both handles or neither, so begin alone decides presence.
        return begin != null;
    }

    /**
     * Starts inventorysync's inventory save for a departure to the given server.
     * Returns inventorysync's answer, or false when the bridge is absent or the
     * call fails.
     */
    public static boolean beginTransfer(ServerPlayer player, String targetServer) {
        // The field is read once into a local, so a clear() between the check and the call cannot
        // null it.
        MethodHandle handle = begin;
        if (handle != null) {
            try {
                return (boolean) handle.invokeExact(player, targetServer);
            } catch (Throwable t) {
                BSPTeleport.LOGGER.warn("BSP-InventorySync beginTransfer failed for {},"
                        + " switching anyway: {}", player.m_36316_().getName(), t.toString());
            }
        }
        return false;
    }

    /**
     * Gives up on an in-flight save. Returns inventorysync's answer, or false when
     * the bridge is absent or the call fails.
     */
    public static boolean cancelTransfer(ServerPlayer player) {
        MethodHandle handle = cancel;
        if (handle != null) {
            try {
                return (boolean) handle.invokeExact(player);
            } catch (Throwable t) {
                BSPTeleport.LOGGER.warn("BSP-InventorySync cancelTransfer failed for {}: {}",
                        player.m_36316_().getName(), t.toString());
            }
        }
        return false;
    }

}
