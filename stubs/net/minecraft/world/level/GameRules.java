// Stand-in for Minecraft's GameRules: the rules the mod reads, at their defaults (no command changes them here).
package net.minecraft.world.level;

public class GameRules {
    public static final Key<IntegerValue> f_46147_ = new Key<>("spawnRadius", 10);

    public int m_46215_(Key<IntegerValue> key) {
        return key.defaultValue();
    }

    public record Key<T>(String id, int defaultValue) {
    }

    public static class IntegerValue {
    }
}
