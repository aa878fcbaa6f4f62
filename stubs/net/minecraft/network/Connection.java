// Stand-in for Minecraft's Connection: a netty handler that ties a channel to a packet listener and writes packets to it.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    public static final AttributeKey<ConnectionProtocol> f_129461_ = AttributeKey.valueOf("protocol");

    /** Named as the project's diagnostic mixin shadows them. */
    private final PacketFlow f_129466_;
    @Nullable
    private Channel f_129468_;
    @Nullable
    private PacketListener packetListener;
    @Nullable
    private Component disconnectedReason;

    public Connection(PacketFlow receiving) {
        this.f_129466_ = receiving;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        f_129468_ = context.channel();
        f_129468_.attr(f_129461_).set(ConnectionProtocol.HANDSHAKING);
    }

    /** A packet that reaches this side goes to its listener (the client's, in the start's client mode). */
    @Override
    @SuppressWarnings("unchecked")
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        if (packetListener != null) ((Packet<PacketListener>) packet).handle(packetListener);
    }

    public void setListener(PacketListener listener) {
        packetListener = listener;
        if (f_129468_ != null) f_129468_.attr(f_129461_).set(ConnectionProtocol.PLAY);
    }

    @Nullable
    public PacketListener m_129538_() {
        return packetListener;
    }

    public boolean m_129536_() {
        return f_129468_ != null && f_129468_.isOpen();
    }

    public void m_129512_(Packet<?> packet) {
        m_243124_(packet, null);
    }

    public void m_243124_(Packet<?> packet, @Nullable PacketSendListener listener) {
        if (!m_129536_()) return;
        f_129468_.writeAndFlush(packet);
        if (listener != null) listener.onSuccess();
    }

    /** Closes the channel; the reason stays for whoever opened the connection to show. */
    public void m_129507_(Component reason) {
        if (m_129536_()) f_129468_.close().awaitUninterruptibly();
        disconnectedReason = reason;
    }

    @Nullable
    public Component getDisconnectedReason() {
        return disconnectedReason;
    }
}
