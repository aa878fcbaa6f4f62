// Stand-in for Forge's SimpleChannel: encodes a mod's messages into custom payloads and decodes them for the handler.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Message<M> message = new Message<>(index, encoder, decoder, handler);
        byId.put(index, message);
        byType.put(type, message);
    }

    /** Server to client: the message goes out as a custom payload on this channel. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        target.send(new ClientboundCustomPayloadPacket(name, encode(message)));
    }

    /** Client to server: the local player's client hands the message to the server, which handles it on its thread. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null || NetworkRegistry.localPlayer == null ? null
                : server.m_6846_().m_11259_(NetworkRegistry.localPlayer);
        if (sender == null) throw new IllegalStateException("No connection to a server to send " + message + " to");
        handle(encode(message), new NetworkEvent.Context(sender, server::execute));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> codec = (Message<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(codec.id());
        codec.encoder().accept(message, buf);
        return buf;
    }

    /** Reads a payload of this channel back into its message. */
    public Object decode(FriendlyByteBuf buf) {
        return byId.get(buf.m_130242_()).decoder().apply(buf);
    }

    /** Decodes a payload of this channel and hands it to its handler in {@code context}. */
    @SuppressWarnings("unchecked")
    public void handle(FriendlyByteBuf buf, NetworkEvent.Context context) {
        Object message = decode(buf);
        ((Message<Object>) byType.get(message.getClass())).handler().accept(message, () -> context);
    }
}
