// Stand-in for Forge's PacketDistributor: picks who receives a channel's packet.
package net.minecraftforge.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only PLAYER is offered in this stub, unlike Forge, which also has targets such as ALL, SERVER
 * and TRACKING_ENTITY.
 */
public class PacketDistributor<T> {
    /** One player, through its connection. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((player, packet) -> player.get().f_8906_.m_9829_(packet));

    private final BiConsumer<Supplier<T>, Packet<?>> sender;

    private PacketDistributor(BiConsumer<Supplier<T>, Packet<?>> sender) {
        this.sender = sender;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(packet -> sender.accept(input, packet));
    }

    public static class PacketTarget {
        private final Consumer<Packet<?>> sender;

        PacketTarget(Consumer<Packet<?>> sender) {
            this.sender = sender;
        }

        public void send(Packet<?> packet) {
            sender.accept(packet);
        }
    }
}
