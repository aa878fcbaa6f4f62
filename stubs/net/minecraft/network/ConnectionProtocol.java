// Stand-in for Minecraft's ConnectionProtocol: the states of a connection and the packets each knows.
package net.minecraft.network;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;

public enum ConnectionProtocol {
    HANDSHAKING(List.of()),
    PLAY(List.of(ClientboundBlockEntityDataPacket.class, ClientboundCustomPayloadPacket.class,
            ClientboundPlayerInfoUpdatePacket.class, ClientboundSystemChatPacket.class)),
    STATUS(List.of()),
    LOGIN(List.of(ClientboundLoginDisconnectPacket.class));

    private final List<Class<?>> clientbound;

    ConnectionProtocol(List<Class<?>> clientbound) {
        this.clientbound = clientbound;
    }

    /** The packet's id in this state for that direction, or -1 if it has none. */
    public int m_264521_(PacketFlow flow, Packet<?> packet) {
        return flow == PacketFlow.CLIENTBOUND ? clientbound.indexOf(packet.getClass()) : -1;
    }
}
