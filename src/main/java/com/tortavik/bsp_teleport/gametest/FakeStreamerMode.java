package com.tortavik.bsp_teleport.gametest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stand-in for BSP-StreamerMode's API. It records every id it is asked about, answers from
 * {@link #HIDDEN}, and can be made to throw.
 */
public final class FakeStreamerMode {
    static final List<String> ASKED = new ArrayList<>();
    static final Set<String> HIDDEN = new HashSet<>();
    static boolean throwOnAsk;

    private FakeStreamerMode() {
    }

    /**
     * ASKED, HIDDEN and throwOnAsk are static and shared by every test, so each test has to call
     * this first or it inherits the previous test's answers and records.
     */
    static void reset() {
        ASKED.clear();
        HIDDEN.clear();
        throwOnAsk = false;
    }

    /** Records the question, then throws if asked to, else answers whether the id is hidden. */
    public static boolean hidesNow(String playerUuid) {
        // The id is recorded before the throw check, so a call that fails still shows up in ASKED.
        ASKED.add(playerUuid);
        if (throwOnAsk) {
            throw new IllegalStateException("stand-in failure");
        }
        return HIDDEN.contains(playerUuid);
    }

    /** Same name and parameter, but a boxed return type. */
    public static final class WrongSignature {
        private WrongSignature() {
        }

        public static Boolean hidesNow(String playerUuid) {
            return Boolean.TRUE;
        }
    }
}
