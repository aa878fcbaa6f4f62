// Stand-in for Forge's NetworkRegistry: makes the mods' channels and finds them by name.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();

    /** The player whose client runs in this game (client mode), or null when no client runs here. */
    @Nullable
    public static UUID localPlayer;

    private NetworkRegistry() {
    }

    /** Both sides load the same mod here, so the versions always match and the predicates are not asked. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.put(name, channel);
        return channel;
    }

    @Nullable
    public static SimpleChannel channel(ResourceLocation name) {
        return CHANNELS.get(name);
    }
}
