// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, stats and cross-level teleport.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** Set to a ServerGamePacketListenerImpl (see ServerGamePacketListener). */
    public ServerGamePacketListener f_8906_;
    public final MinecraftServer f_8924_;
    private final ServerStatsCounter stats;
    private boolean disconnected;

    /** A new player stands on its level's spawn. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.stats = server.m_6846_().getPlayerStats(this);
        BlockPos spawn = level.m_220360_();
        m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerStatsCounter m_8951_() {
        return stats;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
        m_8127_();
    }

    /** Survival is the only game mode here. */
    @Override
    public boolean m_7500_() {
        return false;
    }

    @Override
    protected int getPermissionLevel() {
        return f_8924_.m_129944_(m_36316_());
    }

    /** Moves the player to that spot, into the other level first when it is in another one. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        if (level != m_9236_()) {
            boolean placed = m_9236_().removeEntity(this);
            setLevel(level);
            if (placed) level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public void m_213846_(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (f_8906_ != null) f_8906_.m_9829_(new ClientboundSystemChatPacket(message, overlay));
    }
}
