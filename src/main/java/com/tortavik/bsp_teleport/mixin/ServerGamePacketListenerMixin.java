/*
 * Opens the join/leave suppression window when a connection's onDisconnect starts and closes it
 * when that method returns, so JoinLeaveMessages.shouldDrop compares broadcast lines only against
 * the player whose handler is running.
 */
package com.tortavik.bsp_teleport.mixin;

import com.tortavik.bsp_teleport.network.JoinLeaveMessages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Scope the join/leave matching window to the disconnecting player's handler only (see JoinLeaveMessages).
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerMixin {

    /**
     * The handler's player, passed to begin so its login and display names become the match
     * candidates.
     */
    @Shadow public ServerPlayer f_9743_;

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void bsp_teleport$logoutStart(Component reason, CallbackInfo ci) {
        JoinLeaveMessages.begin(f_9743_);
    }

    @Inject(method = "onDisconnect", at = @At("RETURN"))
    private void bsp_teleport$logoutEnd(Component reason, CallbackInfo ci) {
        // Clearing the shared static player stops later unrelated system messages from being
        // matched against this player.
        JoinLeaveMessages.end();
    }
}
