package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessSync;
import com.tortavik.bsp_teleport.access.TokenAssignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** The client side of access: this player's grants, the tokens, and the restricted-server flags the server told it about. Plain holder — drawing lives in {@link AccessHud}. */
public final class ClientAccess {

    private ClientAccess() {}

    /**
     * {@code expiresAt} is in client time (local now + the remaining time received); 0 unless the grant is rented.
     */
    public record Entry(AccessGrant.Kind kind, String target, AccessGrant.Tier tier, long expiresAt) {

        /** Left in client time; {@link Long#MAX_VALUE} for a grant that is not rented. */
        public long remainingMs() {
            // An expired rented grant reports 0 rather than a negative value, which is what lets
            // hudEntries drop it with a "> 0" test.
            return tier == AccessGrant.Tier.RENT ? Math.max(0L, expiresAt - System.currentTimeMillis()) : Long.MAX_VALUE;
        }
    }

    private static boolean enabled;
    private static List<Entry> grants = List.of();
    private static final Map<Integer, TokenAssignment> TOKENS = new HashMap<>();
    private static List<String> restricted = List.of();
    /** Counts per server for the board. */
    private static List<Count> counts = List.of();

    /** One board line: a server and its home, full and rent counts. */
    public record Count(String server, int home, int full, int rent) {}

    /**
     * Replaces all state with the server's latest snapshot. Every list is swapped for a new
     * instance instead of being edited in place, and HomeServersBoard depends on that.
     */
    public static void accept(AccessSync sync) {
        enabled = sync.enabled();
        long now = System.currentTimeMillis();
        List<Entry> list = new ArrayList<>();
        for (AccessSync.Grant g : sync.grants()) {
            // The remaining time is turned into a local deadline so later checks use only the
            // client clock. For example, 60000 ms received at local time 1_000_000 gives expiresAt
            // 1_060_000.
            list.add(new Entry(g.kind(), g.target(), g.tier(),
                    g.tier() == AccessGrant.Tier.RENT ? now + g.remainingMs() : 0L));
        }
        grants = list;
        TOKENS.clear();
        // If two assignments share a token index, the later one in the sync wins.
        sync.tokens().forEach(t -> TOKENS.put(t.token(), t));
        restricted = new ArrayList<>(sync.restricted());
        List<Count> counts = new ArrayList<>();
        for (AccessSync.Count c : sync.counts()) counts.add(new Count(c.server(), c.home(), c.full(), c.rent()));
        // Always a fresh list, even when the contents are unchanged, so HomeServersBoard sees a
        // new reference and rebuilds once per sync.
        ClientAccess.counts = counts;
    }

    public static List<Count> counts() { return counts; }

    public static void clear() { enabled = false; grants = List.of(); TOKENS.clear(); restricted = List.of(); counts = List.of(); }

    public static boolean enabled() { return enabled; }
    public static List<Entry> grants() { return grants; }
    public static List<String> restricted() { return restricted; }
    public static @Nullable TokenAssignment token(int index) { return TOKENS.get(index); }

    /** Token index assigned to (kind, target), or 0 when there is none. */
    public static int tokenFor(AccessGrant.Kind kind, String target) {
        // Server names match ignoring case. If several assignments match, the winner depends on
        // HashMap iteration order.
        for (TokenAssignment t : TOKENS.values()) {
            if (t.kind() == kind && t.target().equalsIgnoreCase(target)) return t.token();
        }
        return 0;
    }

    /**
     * Server grants for the HUD that have not run out, ordered Main, Full, Rent.
     */
    public static List<Entry> hudEntries() {
        List<Entry> out = new ArrayList<>();
        // The tier order is fixed here. Within one tier, entries keep the order the server sent
        // them in.
        for (AccessGrant.Tier tier : new AccessGrant.Tier[] {AccessGrant.Tier.MAIN, AccessGrant.Tier.FULL,
                AccessGrant.Tier.RENT}) {
            for (Entry e : grants) {
                if (e.kind() == AccessGrant.Kind.SERVER && e.tier() == tier && e.remainingMs() > 0L) out.add(e);
            }
        }
        return out;
    }

}
