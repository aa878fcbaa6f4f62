// Stand-in for Minecraft's ClientPacketListener: the client's end of its connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection m_104910_() {
        return connection;
    }

    /** A mod's payload goes to its channel, whose handlers queue their work for the client's thread. */
    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        SimpleChannel channel = NetworkRegistry.channel(packet.m_132042_());
        if (channel != null) channel.handle(packet.m_132045_(), new NetworkEvent.Context(null, Minecraft.m_91087_()));
    }

    /** Losing the connection leaves the world. */
    @Override
    public void m_7026_(Component reason) {
        Minecraft.m_91087_().clearLevel();
    }

    @Override
    public boolean m_6198_() {
        return connection.m_129536_();
    }
}
