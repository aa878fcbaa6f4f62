// Stand-in for Minecraft's ServerGamePacketListener: the server's end of a player's connection. ServerPlayer's
// connection field has this type, so that the project's "instanceof ServerGamePacketListenerAccessor" compiles on
// Java 17 as it does against the real class, where Mixin adds that interface only at run time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public interface ServerGamePacketListener extends PacketListener {
    void m_9829_(Packet<?> packet);

    void m_9942_(Component reason);

    void m_9774_(double x, double y, double z, float yRot, float xRot);
}
