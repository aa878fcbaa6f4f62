package com.tortavik.bsp_teleport;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.storage.NetworkConfig;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A stand-in server with the mod loaded (once a JVM, outside the transforming loader: no mixin applies, and the
 * stand-ins implement the mixins' accessors), started and ticked on the test's thread with its server config given as
 * TOML. Players join as the login places them (PlayerLoggedInEvent;
 * Forge's negotiation is not run); what the server sends each is kept: chat and action-bar text, the mod's packets, and
 * "Connect <server>" for the proxy.
 */
public final class TestServer implements AutoCloseable {
    public final MinecraftServer server;
    private final Map<String, List<Object>> seen = new HashMap<>();

    public TestServer(Path world, String serverConfig) throws IOException {
        loadMod();
        TeleportConfig.SPEC.setConfig(new TomlParser().parse(serverConfig));
        server = new MinecraftServer(world);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ServerLifecycleHooks.handleServerStarting(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLifecycleHooks.handleServerStarted(server);
    }

    private static void loadMod() throws IOException {
        if (!ModList.get().isLoaded(BSPTeleport.MODID)) ModLoader.load(Dist.DEDICATED_SERVER, Path.of("target", "junit"));
    }

    public ServerPlayer join(String name) {
        List<Object> got = seen.computeIfAbsent(name, n -> new ArrayList<>());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext context, Object packet, ChannelPromise promise) {
                if (packet instanceof ClientboundSystemChatPacket chat) got.add(chat.f_237849_().getString());
                if (packet instanceof ClientboundCustomPayloadPacket payload) {
                    FriendlyByteBuf data = payload.m_132045_();
                    byte[] bytes = new byte[data.readableBytes()];
                    data.getBytes(data.readerIndex(), bytes);
                    SimpleChannel channel = NetworkRegistry.channel(payload.m_132042_());
                    ByteArrayDataInput proxy = ByteStreams.newDataInput(bytes);
                    got.add(channel != null ? channel.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)))
                            : proxy.readUTF() + " " + proxy.readUTF());
                }
                promise.setSuccess();
            }
        }, connection);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), DedicatedServer.offlineProfile(name));
        server.m_6846_().m_11261_(connection, player);
        return player;
    }

    /** Everything the player was sent so far: text lines, the mod's packets, the proxy's lines. */
    public List<Object> seen(ServerPlayer player) {
        return seen.get(player.m_36316_().getName());
    }

    /** The text lines the player was sent, one a line. */
    public String said(ServerPlayer player) {
        return String.join("\n", seen(player).stream().filter(String.class::isInstance).map(String.class::cast).toList());
    }

    public void op(ServerPlayer player) {
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(player.m_36316_(), 4, false));
    }

    /** The player types the command. */
    public int run(ServerPlayer player, String command) {
        return server.getCommands().performPrefixedCommand(new CommandSourceStack(player::m_213846_,
                server.m_129944_(player.m_36316_()), server, player), command);
    }

    /** The player's client reports it moved there. */
    public static void walk(ServerPlayer player, double x, double y, double z) {
        ((ServerGamePacketListenerImpl) player.f_8906_).handleMovePlayer(x, y, z, player.m_146908_(), player.m_146909_());
    }

    /** The player's client sends a packet of the mod's channel; the server handles it on its thread. */
    public static void send(ServerPlayer player, Object packet) {
        NetworkRegistry.localPlayer = player.m_20148_();
        try {
            BandPackets.CHANNEL.sendToServer(packet);
        } finally {
            NetworkRegistry.localPlayer = null;
        }
    }

    /** The player's client quits. */
    public static void leave(ServerPlayer player) {
        player.f_8906_.m_7026_(Component.m_237113_("Disconnected"));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Ticks, giving the storage and Redis threads time to answer, until {@code done} holds (10 s at most). */
    public boolean tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            server.tickServer();
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    /** The network config (database, Redis), as TOML; null puts it back to its defaults. */
    public static void network(@Nullable String toml) throws IOException {
        loadMod();
        NetworkConfig.SPEC.setConfig(toml == null ? CommentedConfig.inMemory() : new TomlParser().parse(toml));
    }

    /** Stops the server as the host does, and leaves the server config at its defaults. */
    @Override
    public void close() {
        ServerLifecycleHooks.handleServerStopping(server);
        server.stopServer();
        ServerLifecycleHooks.handleServerStopped(server);
        TeleportConfig.SPEC.setConfig(CommentedConfig.inMemory());
    }
}
