// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag, for the client.
package net.minecraft.network.protocol.game;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    @Nullable
    private final CompoundTag tag;

    /**
     * Unlike Minecraft's packet, keeps no position or block entity type, and an empty tag stays a
     * tag instead of becoming null.
     */
    private ClientboundBlockEntityDataPacket(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity entity) {
        return new ClientboundBlockEntityDataPacket(entity.m_5995_());
    }

    @Nullable
    public CompoundTag m_131708_() {
        return tag;
    }
}
