// Stand-in for Minecraft's PacketListener: the side of a connection that handles its packets.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    void m_7026_(Component reason);

    boolean m_6198_();
}
