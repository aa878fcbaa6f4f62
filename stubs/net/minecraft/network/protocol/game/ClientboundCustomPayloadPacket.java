// Stand-in for Minecraft's ClientboundCustomPayloadPacket: bytes on a named channel, for mods and the proxy.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    /**
     * No size check here, while Minecraft's constructor rejects a payload over 1 MiB.
     */
    public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    public ResourceLocation m_132042_() {
        return identifier;
    }

    public FriendlyByteBuf m_132045_() {
        return data;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
