package com.tortavik.bsp_teleport.network;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.tortavik.bsp_teleport.BSPTeleport;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Asks the proxy to move a player to another named server, over the standard
 * {@code bungeecord:main} plugin channel.
 */
public final class ProxyMessenger
{
    private static final ResourceLocation CHANNEL = new ResourceLocation("bungeecord", "main");

    private ProxyMessenger()
    {
    }

    /**
     * Ask the proxy to send the player to another server. Returns false when the player has
     * no connection or the server name is empty.
     */
    public static boolean connect(ServerPlayer player, String server)
    {
        // Nothing is sent for a missing connection or an empty name.
        if (player.f_8906_ == null || server.isEmpty())
            return false;

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // The proxy expects the subcommand "Connect" followed by the server name, each written
        // with writeUTF (length-prefixed modified UTF-8).
        out.writeUTF("Connect");
        out.writeUTF(server);
        player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(CHANNEL, new FriendlyByteBuf(Unpooled.wrappedBuffer(out.toByteArray()))));
        BSPTeleport.LOGGER.debug("Asked the proxy to move {} to '{}'", player.m_36316_().getName(), server);
        // true means only that the packet was handed to the connection, not that the move
        // happened.
        return true;
    }
}
