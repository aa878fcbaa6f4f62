package com.tortavik.bsp_teleport.compat;

import com.tortavik.bsp_teleport.BSPTeleport;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.level.ServerPlayer;

/**
 * LuckPerms permission answers for the Forge edition, so permission nodes
 * (e.g. {@code group.admin}) can be checked on a Forge server.
 *
 * <p>Without LuckPerms the checks return empty. Soft dependency: the LuckPerms API
 * classes are only touched while they are on the classpath, so their absence is safe;
 * an error inside an answer likewise returns empty (and logs) instead of failing.
 */
public final class LuckPerms {

    private static final String PROVIDER = "net.luckperms.api.LuckPermsProvider";
    /**
     * Null means not detected yet; reset() puts it back to null, so the next isPresent() detects
     * and logs again.
     */
    private static Boolean present; // null until the first query

    private LuckPerms() {}

    /**
     * Whether LuckPerms' Forge edition is on this server. Detected once, logged at INFO.
     */
    public static boolean isPresent() {
        if (present == null) {
            present = detect();
            BSPTeleport.LOGGER.info(present
                    ? "Permissions are answered by LuckPerms (Forge edition)"
                    : "LuckPerms' Forge edition is not on this server; permission nodes go through Bukkit when it is there");
        }
        return present;
    }

    private static boolean detect() {
        try {
            // Passing false loads the class without running its static initializer, so a missing
            // LuckPerms shows up as ClassNotFoundException before Impl is touched.
            Class.forName(PROVIDER, false, LuckPerms.class.getClassLoader());
            // A LuckPerms that is installed but not yet loaded makes this throw
            // IllegalStateException, which is caught below, and the false result sticks until
            // reset().
            return Impl.ready();
        } catch (ClassNotFoundException | LinkageError | IllegalStateException e) {
            return false; // LuckPerms absent or not loaded yet
        }
    }

    /**
     * What LuckPerms says about {@code node} for the player, or empty when LuckPerms is
     * not in play, the player has no cached user, or the lookup fails.
     */
    public static Optional<Boolean> check(ServerPlayer player, String node) {
        if (!isPresent()) {
            return Optional.empty();
        }
        try {
            // A failing lookup returns empty rather than throwing, so the caller falls back to its
            // other permission source.
            return Impl.check(player, node);
        } catch (RuntimeException | LinkageError e) {
            BSPTeleport.LOGGER.warn("LuckPerms permission check for {} failed: {}", node, e.toString());
            return Optional.empty();
        }
    }

    /**
     * {@link #check} for a player whose user may not be cached yet: the user is loaded,
     * waiting at most {@code waitMs}. Empty when LuckPerms is not here or the data does
     * not arrive in time.
     */
    public static Optional<Boolean> checkLoggingIn(UUID player, String node, long waitMs) {
        if (!isPresent()) {
            return Optional.empty();
        }
        try {
            return Impl.checkLoggingIn(player, node, waitMs);
        } catch (RuntimeException | LinkageError e) {
            BSPTeleport.LOGGER.warn("LuckPerms permission check for {} at login failed: {}", node, e.toString());
            return Optional.empty();
        }
    }

    /** Forgets the detection so it runs again. */
    public static void reset() {
        present = null;
    }

    /** Inner holder so the LuckPerms classes load only after {@link #detect} saw them. */
    private static final class Impl {
        static boolean ready() {
            LuckPermsProvider.get(); // throws IllegalStateException until LuckPerms is loaded
            return true;
        }

        static Optional<Boolean> check(ServerPlayer player, String node) {
            User user = LuckPermsProvider.get().getUserManager().getUser(player.m_20148_());
            if (user == null) {
                return Optional.empty(); // no cached data yet; cannot answer now
            }
            Tristate answer = user.getCachedData().getPermissionData().checkPermission(node);
            // Group names compare without case, so node "group.Admin" is true for a user whose
            // primary group is "admin".
            if (answer == Tristate.UNDEFINED && node.startsWith("group.")) {
                // An undefined group.<name> node is answered by the user's primary group
                // or any inherited group of that name.
                String group = node.substring("group.".length());
                if (user.getPrimaryGroup().equalsIgnoreCase(group)) {
                    return Optional.of(true);
                }
                // Inheritance is resolved under the user's own query options.
                return Optional.of(user.getInheritedGroups(user.getQueryOptions()).stream()
                        .anyMatch(g -> g.getName().equalsIgnoreCase(group)));
            }
            // TRUE/FALSE is decisive; any other UNDEFINED node answers false.
            return Optional.of(answer.asBoolean());
        }

        static Optional<Boolean> checkLoggingIn(UUID player, String node, long waitMs) {
            UserManager users = LuckPermsProvider.get().getUserManager();
            User user = users.getUser(player);
            if (user == null) {
                try {
                    // Not cached yet: load the user, waiting at most waitMs.
                    user = users.loadUser(player).get(waitMs, TimeUnit.MILLISECONDS);
                } catch (TimeoutException | ExecutionException e) {
                    return Optional.empty();
                } catch (InterruptedException e) {
                    // Restore the interrupt flag so code further up still sees the interruption.
                    Thread.currentThread().interrupt();
                    return Optional.empty();
                }
            }
            // Unlike check, there is no group.<name> fallback here, so an UNDEFINED node answers
            // false.
            return user == null ? Optional.empty()
                    : Optional.of(user.getCachedData().getPermissionData().checkPermission(node).asBoolean());
        }
    }
}
