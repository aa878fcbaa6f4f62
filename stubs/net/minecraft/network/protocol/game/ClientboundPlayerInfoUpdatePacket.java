// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: tells a client about players in the tab list.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(List<GameProfile> entries) implements Packet<ClientGamePacketListener> {
}
