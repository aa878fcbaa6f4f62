// Stand-in for Minecraft's ClientPacketListener: the client's end of its connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection m_104910_() {
        return connection;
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
