// Stand-in for Minecraft's PlayerList: who is online, operators, broadcasts, logging players in and out, respawns.
// A player who logs out is remembered in memory, so logging back in puts it where it left.
package net.minecraft.server.players;

import com.tortavik.bsp_teleport.mixin.PlayerListAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList implements PlayerListAccessor {
    private record Spot(ResourceKey<Level> level, double x, double y, double z, float yRot, float xRot) {
    }

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerOpList ops = new ServerOpList();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, Spot> leftAt = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public List<ServerPlayer> bsp_teleport$players() {
        return players;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public int m_11309_() {
        return players.size();
    }

    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public ServerOpList m_11307_() {
        return ops;
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.m_20148_(), id -> new ServerStatsCounter());
    }

    /** The server's log gets the line too, as "[broadcast] <text>". */
    public void m_240416_(Component message, boolean overlay) {
        System.out.println("[broadcast] " + message.getString());
        for (ServerPlayer player : new ArrayList<>(players)) player.sendSystemMessage(message, overlay);
    }

    /**
     * Logs a player in on {@code connection}: back where it left if it was here before, the others told, then
     * Forge's logged-in event.
     */
    public void m_11261_(Connection connection, ServerPlayer player) {
        Spot spot = leftAt.get(player.m_20148_());
        ServerLevel level = spot == null ? null : server.m_129880_(spot.level());
        if (level != null) player.m_8999_(level, spot.x(), spot.y(), spot.z(), spot.yRot(), spot.xRot());
        new ServerGamePacketListenerImpl(server, connection, player);
        m_240416_(Component.m_237110_("multiplayer.player.joined", player.m_5446_()).m_130940_(ChatFormatting.YELLOW),
                false);
        players.add(player);
        ClientboundPlayerInfoUpdatePacket joined = new ClientboundPlayerInfoUpdatePacket(List.of(player.m_36316_()));
        for (ServerPlayer other : new ArrayList<>(players)) if (other.f_8906_ != null) other.f_8906_.m_9829_(joined);
        player.f_8906_.m_9829_(new ClientboundPlayerInfoUpdatePacket(players.stream().map(p -> p.m_36316_()).toList()));
        player.m_284548_().addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Takes a player off the server: Forge's logged-out event first, then it leaves its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_8951_().increment(Stats.f_12988_.m_12902_(Stats.f_12989_), 1);
        leftAt.put(player.m_20148_(), new Spot(player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(),
                player.m_20189_(), player.m_146908_(), player.m_146909_()));
        player.m_9236_().removeEntity(player);
        player.remove();
        players.remove(player);
    }

    /**
     * A dead player (or one leaving the End) comes back as a new player at the overworld's spawn, on the same
     * connection; Forge's respawn event follows.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean endConquered) {
        player.m_9236_().removeEntity(player);
        player.remove();
        ServerPlayer fresh = new ServerPlayer(server, server.m_129783_(), player.m_36316_());
        fresh.f_8906_ = player.f_8906_;
        if (fresh.f_8906_ instanceof ServerGamePacketListenerImpl connection) connection.f_9743_ = fresh;
        players.set(players.indexOf(player), fresh);
        fresh.m_284548_().addFreshEntity(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, endConquered));
        return fresh;
    }

    /** Every player is disconnected, as when the server shuts down. */
    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players))
            player.f_8906_.m_9942_(Component.m_237113_("Server closed"));
    }
}
