package com.tortavik.bsp_teleport.network;

/**
 * Pure, MC-free matching of the vanilla join/leave chat system-message. A line
 * is a match only when it equals a vanilla join/leave line for a known player —
 * exact, or the renamed form with that name in the first slot.
 */
public final class JoinLeaveMatcher {
    private JoinLeaveMatcher() {
    }

    /**
     * {@code true} if {@code plain} is a vanilla joined ({@code joined}) or left
     * ({@code left}) line, or the renamed form ({@code renamed}), for one of the
     * player's {@code names} (raw id, display). {@code %1$s} is normalised to
     * {@code %s}. An empty/null line never matches.
     */
    public static boolean matches(String plain, Iterable<String> names,
                                  String joined, String renamed, String left) {
        if (plain == null) {
            return false;
        }
        // Leading and trailing whitespace is ignored before comparing.
        String line = plain.strip();
        if (line.isEmpty()) {
            return false;
        }
        for (String name : names) {
            // Null or empty names are skipped, so an unset name can never match a bare template.
            if (name == null || name.isEmpty()) {
                continue;
            }
            if (line.equals(fill(joined, name))
                    || line.equals(fill(left, name))
                    || matchesRenamed(line, renamed, name)) {
                return true;
            }
        }
        return false;
    }

    /** Substitute {@code name} into {@code template}, normalising {@code %1$s} → {@code %s}. */
    static String fill(String template, String name) {
        if (template == null) {
            return null;
        }
        // %1$s is rewritten first so that both placeholder forms fill alike. For example, "%1$s
        // left" with "Alex" gives "Alex left". A null result never equals the line.
        return template.replace("%1$s", "%s").replace("%s", name);
    }

    /** Match the renamed form, normalising {@code %1$s}/{@code %2$s} → {@code %s}; the second slot must be non-empty. */
    static boolean matchesRenamed(String line, String renamed, String name) {
        if (renamed == null) {
            return false;
        }
        String t = renamed.replace("%1$s", "%s").replace("%2$s", "%s");
        // Limit -1 keeps trailing empty strings, so a template ending in a placeholder still
        // yields three parts.
        String[] parts = t.split("%s", -1);
        if (parts.length != 3) {
            // Not a two-placeholder template — never matches.
            return false;
        }
        // Example: "%1$s (was %2$s) joined" with "Alex" gives head "Alex (was " and tail ")
        // joined". "Alex (was Bob) joined" matches, while "Alex (was ) joined" fails the length
        // check.
        String head = parts[0] + name + parts[1];
        return line.startsWith(head) && line.endsWith(parts[2])
                && line.length() > head.length() + parts[2].length();
    }
}
