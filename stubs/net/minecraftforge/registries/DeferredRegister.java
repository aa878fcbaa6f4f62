// Stand-in for Forge's DeferredRegister: makes a mod's entries, in order, once it is attached to the mod bus.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    /** Null for a registry Forge doesn't keep (creative tabs): its entries are only reached through their objects. */
    @Nullable
    private final ForgeRegistry<T> registry;
    private final String modId;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(@Nullable ForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(ForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modId) {
        return new DeferredRegister<>(null, modId);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modId, name));
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    /**
     * Registration happens here and now: the mod attaches its registers in the order their entries need. The
     * registries last as long as the JVM, so a mod constructed again (a test that starts another server) finds its
     * entries there already.
     */
    public void register(IEventBus bus) {
        if (registered) return;
        registered = true;
        entries.forEach((object, supplier) -> {
            T value = supplier.get();
            object.set(value);
            if (registry != null) registry.register(object.getId(), value);
        });
    }
}
