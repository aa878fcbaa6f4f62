// Stand-in for Minecraft's PacketSendListener: told when a packet went out.
package net.minecraft.network;

public interface PacketSendListener {
    default void onSuccess() {
    }
}
