// Stand-in for Minecraft's ClientboundLoginDisconnectPacket: why a player logging in is turned away.
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginDisconnectPacket(Component reason) implements Packet<PacketListener> {
}
