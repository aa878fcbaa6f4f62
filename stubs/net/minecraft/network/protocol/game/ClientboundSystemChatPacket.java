// Stand-in for Minecraft's ClientboundSystemChatPacket: a line for the player's chat or action bar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component f_237849_, boolean overlay) implements Packet<ClientGamePacketListener> {
}
