package com.tortavik.bsp_teleport.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the listener's private count of received movement packets. */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerAccessor {
    /** Movement packets received, as counted by the listener. */
    @Accessor("receivedMovePacketCount")
    int bsp_teleport$receivedMovePacketCount();
}
