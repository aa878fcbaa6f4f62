package com.tortavik.bsp_teleport.api.event;

/**
 * Handle to a teleport that was held back with {@link TeleportStartEvent#defer()}.
 */
public interface HeldMove {

	/**
	 * Implicitly public static final; the DEAD handle in HeldMoveFactory ignores it.
	 */
	int HOLD_SECONDS = 30;

	boolean resume();

	void drop();

	boolean isLive();
}
