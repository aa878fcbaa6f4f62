// Stand-in for Minecraft's StatsCounter: a player's counts.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    private final Map<Stat<?>, Integer> counts = new HashMap<>();

    public int m_13015_(Stat<?> stat) {
        return counts.getOrDefault(stat, 0);
    }

    public void increment(Stat<?> stat, int by) {
        // Sums can wrap past Integer.MAX_VALUE here, while Minecraft caps them.
        counts.merge(stat, by, Integer::sum);
    }
}
