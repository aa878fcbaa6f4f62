// Stand-in for one of Forge's registries: names to entries and back, with a default for unknown names.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final Map<ResourceLocation, V> byName = new HashMap<>();
    private final Map<V, ResourceLocation> byValue = new HashMap<>();
    @Nullable
    private final ResourceLocation defaultKey;

    /** {@code defaultKey} names the entry that unknown names resolve to, or is null for none. */
    public ForgeRegistry(@Nullable ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    public void register(ResourceLocation name, V value) {
        if (byName.putIfAbsent(name, value) != null) throw new IllegalStateException("Duplicate registration " + name);
        byValue.put(value, name);
    }

    @Nullable
    public V getValue(ResourceLocation name) {
        V value = byName.get(name);
        return value != null || defaultKey == null ? value : byName.get(defaultKey);
    }

    @Nullable
    public ResourceLocation getKey(V value) {
        return byValue.get(value);
    }
}
