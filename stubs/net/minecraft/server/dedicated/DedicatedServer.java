// Stand-in for Minecraft's dedicated server (the host's part): on its own server thread it reads the world's server
// configs, posts the start events (about to start, starting, register commands, started), ticks 20 times a second until
// asked to stop, then posts the stop events. Players join through the login path on a connection of their own.
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.LockSupport;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public class DedicatedServer extends MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;

    private final Path worldFolder;
    private final ModLoader loader;
    private final Map<UUID, Connection> connections = new HashMap<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean stopRequested;

    private DedicatedServer(Path worldFolder, ModLoader loader) {
        super(worldFolder);
        this.worldFolder = worldFolder;
        this.loader = loader;
    }

    /** Starts a server on the world folder, on a thread of its own; returns once it has started. */
    public static DedicatedServer launch(Path worldFolder, ModLoader loader) {
        CompletableFuture<DedicatedServer> started = new CompletableFuture<>();
        new Thread(() -> {
            DedicatedServer server = new DedicatedServer(worldFolder, loader);
            server.run(started);
        }, "Server thread").start();
        return started.join();
    }

    private void run(CompletableFuture<DedicatedServer> started) {
        try {
            loader.loadConfigs(ModConfig.Type.SERVER, worldFolder.resolve("serverconfig"));
            ServerLifecycleHooks.handleServerAboutToStart(this);
            ServerLifecycleHooks.handleServerStarting(this);
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(getCommands().getDispatcher()));
            ServerLifecycleHooks.handleServerStarted(this);
            started.complete(this);
            LOGGER.info("Done: the server runs on {}", worldFolder);
            for (long next = System.nanoTime(); !stopRequested; ) {
                tickServer();
                next += TICK_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else next = System.nanoTime();
            }
        } catch (Throwable e) {
            LOGGER.error("The server crashed", e);
            started.completeExceptionally(e);
        } finally {
            ServerLifecycleHooks.handleServerStopping(this);
            stopServer();
            ServerLifecycleHooks.handleServerStopped(this);
            loader.unloadConfigs(ModConfig.Type.SERVER);
            stopped.complete(null);
        }
    }

    /** Asks the server thread to stop after this tick; returns once the server has stopped. */
    public void halt() {
        stopRequested = true;
        stopped.join();
    }

    /** Completes once the server has stopped, on a {@code stop} or a crash. */
    public CompletableFuture<Void> stopped() {
        return stopped;
    }

    /**
     * Logs a player in as an offline-mode server does (the id comes from the name): Forge's negotiation, whose work
     * is waited for off the server thread; then, unless that closed the connection, the player is placed and its
     * client reports where it stands. Returns the player, or null when it was turned away.
     */
    @Nullable
    public ServerPlayer login(String name) throws ExecutionException, InterruptedException {
        return login(name, null);
    }

    /** As {@link #login(String)}, for a player whose client runs in this process and reads {@code client}. */
    @Nullable
    public ServerPlayer login(String name, @Nullable Channel client) throws ExecutionException, InterruptedException {
        GameProfile profile = offlineProfile(name);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The packets reach the client here, if any; what a client elsewhere would show is printed by the player's
        // packet listener.
        new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext context, Object packet, ChannelPromise promise) {
                if (client != null) client.pipeline().fireChannelRead(packet);
                promise.setSuccess();
            }
        }, connection);
        List<Future<Void>> work = new ArrayList<>();
        CompletableFuture.runAsync(
                () -> MinecraftForge.EVENT_BUS.post(new PlayerNegotiationEvent(connection, profile, work)), this).join();
        for (Future<Void> future : work) future.get();
        return CompletableFuture.supplyAsync(() -> {
            if (!connection.m_129536_()) {
                Component reason = connection.getDisconnectedReason();
                System.out.println("[" + name + " disconnected] " + (reason == null ? "" : reason.getString()));
                return null;
            }
            ServerPlayer player = new ServerPlayer(this, m_129783_(), profile);
            connections.put(profile.getId(), connection);
            m_6846_().m_11261_(connection, player);
            ((ServerGamePacketListenerImpl) player.f_8906_).handleMovePlayer(player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player.m_146908_(), player.m_146909_());
            return player;
        }, this).join();
    }

    /** The profile an offline-mode server gives a name: its id is made from the name. */
    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** The player's client quits: its connection closes, and the server lets the player go. Server thread. */
    public void logout(ServerPlayer player) {
        Component reason = Component.m_237113_("Disconnected");
        Connection connection = connections.remove(player.m_20148_());
        if (connection != null) connection.m_129507_(reason);
        player.f_8906_.m_7026_(reason);
    }
}
