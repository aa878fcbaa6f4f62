// Stand-in for Minecraft's Packet: something sent over a connection to a listener of type T.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** What the receiving side does with the packet; most here are only printed by the server, so nothing. */
    default void handle(T listener) {
    }
}
