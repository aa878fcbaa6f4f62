package com.tortavik.bsp_teleport.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Pure evaluation over a player's grants + the network's restricted set.
 * No I/O.
 */
public final class AccessRules {

    private AccessRules() {}

    /** The player's MAIN server name (the first one found), or null. */
    @Nullable
    public static String mainServer(Collection<AccessGrant> grants) {
        // If several MAIN server grants exist, the collection's iteration order decides which is
        // returned.
        for (AccessGrant g : grants) {
            if (g.kind() == AccessGrant.Kind.SERVER && g.tier() == AccessGrant.Tier.MAIN) {
                return g.target();
            }
        }
        return null;
    }

    /** Can {@code player} (with these grants) enter {@code server},
     *  given the network's full restricted set? */
    public static boolean mayEnter(
        Collection<AccessGrant> grants, Set<String> restricted,
        String server, long now) {
        // An empty name, or one not in the restricted set (ignoring case), is open to everyone.
        if (server.isEmpty() || !contains(restricted, server)) {
            return true; // open server
        }
        return has(grants, AccessGrant.Kind.SERVER, server, now);
    }

    /** Does the player hold an ACTIVE grant for this exact target? */
    public static boolean has(Collection<AccessGrant> grants,
                              AccessGrant.Kind kind, String target, long now) {
        for (AccessGrant g : grants) {
            if (g.sameThing(kind, target) && g.active(now)) {
                return true;
            }
        }
        return false;
    }

    /** The player's grant for this exact target, or null. */
    @Nullable
    public static AccessGrant find(Collection<AccessGrant> grants,
                                   AccessGrant.Kind kind, String target) {
        for (AccessGrant g : grants) {
            // Returns the grant even when it has expired, unlike has.
            if (g.sameThing(kind, target)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Why can't this buy happen (a translation key), or null if it can.
     * Enforces the one-main-server rule + the no-rebuy-over-permanent rule.
     */
    @Nullable
    public static String refuse(Collection<AccessGrant> grants,
                                AccessGrant.Kind kind, String target,
                                AccessGrant.Tier buying, long now) {
        AccessGrant existing = find(grants, kind, target);
        // MAIN is refused whenever any MAIN server grant exists, whatever its target. A grant
        // already held for this target is not considered.
        if (buying == AccessGrant.Tier.MAIN) {
            // Only one main server per player.
            return mainServer(grants) != null ? "access.main_already" : null;
        }
        // Expired grants never block a purchase.
        if (existing != null && existing.active(now)) {
            // An active permanent grant can't be bought again.
            if (existing.tier() == AccessGrant.Tier.FULL
                || existing.tier() == AccessGrant.Tier.MAIN) {
                return "access.already_full";
            }
            // RENT → RENT is just an extension.
            if (buying != AccessGrant.Tier.RENT) {
                return null;
            }
            return null; // extension allowed
        }
        return null;
    }

    /**
     * Apply a purchase to the grant list, returning the new list. A
     * RENT grant on top of an active rent EXTENDS it; otherwise the new
     * grant REPLACES any grant for the same target or is added fresh.
     */
    public static List<AccessGrant> apply(Collection<AccessGrant> grants,
                                          AccessGrant grant, long now) {
        List<AccessGrant> out = new ArrayList<>();
        AccessGrant toAdd = grant;
        for (AccessGrant g : grants) {
            // Every existing grant for this target is dropped, so at most one grant per target
            // remains, and it is appended at the end.
            if (g.sameThing(grant.kind(), grant.target())) {
                // Only the incoming grant's length counts, so its expiresMs must be now plus the
                // rental span. With 2h left and a 5h purchase, the new end is 7h from now.
                if (g.tier() == AccessGrant.Tier.RENT
                    && grant.tier() == AccessGrant.Tier.RENT
                    && g.active(now)) {
                    // Extend: stack the new hours onto the remaining ones.
                    toAdd = grant.withExpiry(
                        g.expiresMs() + (grant.expiresMs() - now));
                }
            } else {
                out.add(g);
            }
        }
        out.add(toAdd);
        return out;
    }

    /** Rental length in milliseconds (at least one hour). */
    public static long rentMs(int rentHours) {
        // Hours below 1 become 1: 0 gives 3_600_000 ms and 24 gives 86_400_000. Multiplying by a
        // long constant keeps large hour counts from overflowing int.
        return Math.max(1, rentHours) * 3_600_000L;
    }

    /** Which warning milestone a remaining time is within:
     *  3 for one minute, 2 for ten minutes, 1 for an hour, 0 for none. */
    public static int warningStage(long remainingMs) {
        // Bounds are inclusive: exactly 60_000 ms is stage 3 and exactly 3_600_000 ms is stage 1.
        if (remainingMs <= 60_000) {
            return 3;
        }
        if (remainingMs <= 600_000) {
            return 2;
        }
        if (remainingMs <= 3_600_000) {
            return 1;
        }
        return 0;
    }

    /**
     * A linear scan, so names match ignoring case.
     */
    private static boolean contains(Set<String> set, String value) {
        for (String s : set) {
            if (s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
