package com.tortavik.bsp_teleport.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Shared helpers for gametests that need a {@link ServerPlayer} with a connection.
 */
final class TestPlayers {

    /**
     * The counter numbers the names, so each test player in one run gets a distinct name.
     */
    private static int counter;

    private TestPlayers() {}

    /** A connection on an embedded channel, detached from any client. */
    static Connection connection() {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Making the connection the channel's handler attaches it to the channel. The channel
        // needs no other reference.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        return connection;
    }

    /** A new player with a packet listener on a detached connection. */
    static ServerPlayer mockServerPlayer(GameTestHelper h) {
        Connection connection = connection();
        ServerPlayer player = newPlayer(h);
        // The player gets a packet listener, so code that sends to the player has a connection to
        // use.
        player.f_8906_ = new ServerGamePacketListenerImpl(h.m_177100_().m_7654_(), connection, player);
        return player;
    }

    /** A new player in the test's level, with a random id and a numbered name. */
    static ServerPlayer newPlayer(GameTestHelper h) {
        String name = "tp_test_" + (++counter);
        // A random UUID keeps each test player's stored state, such as /back spots, separate from
        // the others.
        return new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(), new GameProfile(UUID.randomUUID(), name));
    }
}
