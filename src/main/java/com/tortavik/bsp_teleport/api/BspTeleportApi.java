/*
 * Declares the server-side contract for moving players to a Destination or another server, sending
 * messages over named channels, and reading warps and per-server spawns; get() returns
 * BspTeleportApiHolder.INSTANCE.
 */
package com.tortavik.bsp_teleport.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public interface BspTeleportApi {

	int API_VERSION = 3;

	static BspTeleportApi get() {
		return BspTeleportApiHolder.INSTANCE;
	}

	String serverName();

	boolean teleport(ServerPlayer player, Destination destination);

	boolean sendToServer(ServerPlayer player, String server);

	int sendAllToServer(String server);

	boolean publish(String channel, String message);

	void subscribe(String channel, BiConsumer<String, String> handler);

	boolean messagingAvailable();

	List<WarpInfo> warps();

	Optional<Destination> spawn(String server);
}
