// Stand-in for Forge's PlayerNegotiationEvent: posted while a player logs in, before it has an entity.
package net.minecraftforge.event.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.network.Connection;

public class PlayerNegotiationEvent extends PlayerEvent {
    private final Connection connection;
    private final GameProfile profile;
    private final List<Future<Void>> futures;

    /** The login waits for every future in {@code futures} before it goes on. */
    public PlayerNegotiationEvent(Connection connection, GameProfile profile, List<Future<Void>> futures) {
        super(null);
        this.connection = connection;
        this.profile = profile;
        this.futures = futures;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public void enqueueWork(Future<Void> future) {
        futures.add(future);
    }
}
