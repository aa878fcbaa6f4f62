/*
 * Mixin accessor interface: casting a PlayerList to it reads the server's online-player list
 * through a getter generated for the players field.
 */
package com.tortavik.bsp_teleport.mixin;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the server's list of online players.
 */
@Mixin(PlayerList.class)
public interface PlayerListAccessor {
    @Accessor("players")
    List<ServerPlayer> bsp_teleport$players();
}
