// Stand-in for Minecraft's ServerGamePacketListenerImpl: a logged-in player's end of its connection. What the player's
// client would show is printed: chat and action bar lines, the proxy's plugin message, mod packets, the disconnect reason.
package net.minecraft.server.network;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;
import com.tortavik.bsp_teleport.mixin.ServerGamePacketListenerAccessor;

import io.netty.buffer.Unpooled;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener, ServerGamePacketListenerAccessor {
    private final MinecraftServer server;
    private final Connection connection;
    public ServerPlayer f_9743_;
    private int receivedMovePacketCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
        connection.setListener(this);
    }

    @Override
    public int bsp_teleport$receivedMovePacketCount() {
        return receivedMovePacketCount;
    }

    /** The player's client reports where it moved to. */
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) {
        receivedMovePacketCount++;
        f_9743_.moveTo(x, y, z, yRot, xRot);
    }

    /** Puts the player back at a spot on the server's say. */
    @Override
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void m_9829_(Packet<?> packet) {
        m_243119_(packet, null);
    }

    public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) {
        if (!connection.m_129536_()) return;
        String shown = shown(packet);
        if (shown != null) System.out.println(shown);
        connection.m_243124_(packet, listener);
    }

    /** The line a packet prints, or null when it prints none (or its mod packet goes to this game's client). */
    @Nullable
    private String shown(Packet<?> packet) {
        String name = f_9743_.m_36316_().getName();
        if (packet instanceof ClientboundSystemChatPacket chat)
            return "[" + name + (chat.overlay() ? " action bar] " : "] ") + chat.f_237849_().getString();
        if (!(packet instanceof ClientboundCustomPayloadPacket payload)) return null;
        // Read from a copy, so the payload itself is left as it was.
        FriendlyByteBuf data = payload.m_132045_();
        byte[] bytes = new byte[data.readableBytes()];
        data.getBytes(data.readerIndex(), bytes);
        if (payload.m_132042_().toString().equals("bungeecord:main")) {
            ByteArrayDataInput in = ByteStreams.newDataInput(bytes);
            return "[" + name + " -> proxy] " + in.readUTF() + " " + in.readUTF();
        }
        SimpleChannel channel = NetworkRegistry.channel(payload.m_132042_());
        if (channel == null || f_9743_.m_20148_().equals(NetworkRegistry.localPlayer)) return null;
        return "[" + name + " packet] " + channel.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }

    @Override
    public void m_9942_(Component reason) {
        if (f_9743_.m_9232_()) return;
        System.out.println("[" + f_9743_.m_36316_().getName() + " disconnected] " + reason.getString());
        connection.m_129507_(reason);
        m_7026_(reason);
    }

    /** The connection closed: everyone is told the player left, and the player leaves the server (once). */
    @Override
    public void m_7026_(Component reason) {
        if (f_9743_.m_9232_()) return;
        server.m_6846_().m_240416_(
                Component.m_237110_("multiplayer.player.left", f_9743_.m_5446_()).m_130940_(ChatFormatting.YELLOW), false);
        f_9743_.disconnect();
        server.m_6846_().m_11286_(f_9743_);
    }

    @Override
    public boolean m_6198_() {
        return connection.m_129536_();
    }
}
