// Stand-in for Minecraft's ResourceKey: an id within a registry, interned so that keys compare with ==.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    /**
     * Keys are held in this map strongly and never dropped, unlike Minecraft, whose interning map
     * holds its keys only weakly.
     */
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry.location + " / " + id,
                k -> new ResourceKey<>(registry.location, id));
    }

    /** The key of a registry itself (createRegistryKey). */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation id) {
        return (ResourceKey<Registry<T>>) KEYS.computeIfAbsent("minecraft:root / " + id,
                k -> new ResourceKey<>(new ResourceLocation("minecraft", "root"), id));
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
