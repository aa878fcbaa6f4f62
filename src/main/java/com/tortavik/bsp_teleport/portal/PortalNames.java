package com.tortavik.bsp_teleport.portal;

public final class PortalNames {

    /** The longest name {@link #compose} builds. */
    public static final int MAX = 32;

    private PortalNames() {}

    /** The number a "Name-7" style name ends in, or 0 if it isn't one of those. */
    public static int trailingNumber(String name) {
        // "Hub-7" gives 7. "Hub", "Hub-", "Hub-x" and digit runs longer than 9 give 0, so parseInt
        // cannot overflow.
        int dash = name.lastIndexOf('-');
        if (dash < 0 || dash == name.length() - 1) return 0;
        String digits = name.substring(dash + 1);
        if (digits.length() > 9 || !digits.chars().allMatch(Character::isDigit)) return 0;
        return Integer.parseInt(digits);
    }

    /** "Name-n", with the name trimmed to fit {@link #MAX}; "Portal" when no name is given. */
    public static String compose(String server, int n) {
        String suffix = "-" + n;
        String base = server == null || server.isBlank() ? "Portal" : server.trim();
        // Only the base is trimmed and the suffix stays whole. With n = 12 the suffix "-12" is 3
        // long, so the base is cut to 29 characters.
        if (base.length() + suffix.length() > MAX) {
            base = base.substring(0, MAX - suffix.length());
        }
        return base + suffix;
    }
}
