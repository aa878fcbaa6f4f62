package com.tortavik.bsp_teleport.mixin;

import com.tortavik.bsp_teleport.network.JoinLeaveMessages;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Scope the join/leave matching window to the joining player's placement, and drop the lines it matches (see JoinLeaveMessages).
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    /**
     * HEAD runs before vanilla broadcasts the join line, so the window is already open when
     * shouldDrop is asked.
     */
    @Inject(method = "placeNewPlayer", at = @At("HEAD"))
    private void bsp_teleport$loginStart(Connection connection, ServerPlayer player, CallbackInfo ci) {
        JoinLeaveMessages.begin(player);
    }

    /**
     * RETURN clears the window so later messages are not matched against this player.
     */
    @Inject(method = "placeNewPlayer", at = @At("RETURN"))
    private void bsp_teleport$loginEnd(Connection connection, ServerPlayer player, CallbackInfo ci) {
        JoinLeaveMessages.end();
    }

    /**
     * A line that matches the open window is not broadcast to anyone.
     */
    @Inject(method = "broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V", at = @At("HEAD"),
            cancellable = true)
    private void bsp_teleport$dropJoinLeave(Component message, boolean overlay, CallbackInfo ci) {
        if (JoinLeaveMessages.shouldDrop(message)) ci.cancel();
    }
}
