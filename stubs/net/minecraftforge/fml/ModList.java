// Stand-in for Forge's ModList: answers from the mods the loader loaded.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static ModList current = new ModList(Set.of());

    private final Set<String> modIds;

    private ModList(Collection<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static ModList get() {
        return current;
    }

    /** Called by the loader once it knows which mods it loads. */
    public static ModList of(Collection<String> modIds) {
        current = new ModList(modIds);
        return current;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
