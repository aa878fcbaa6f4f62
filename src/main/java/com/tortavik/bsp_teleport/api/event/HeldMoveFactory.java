package com.tortavik.bsp_teleport.api.event;

import java.util.function.Function;

/**
 * Holds the factory that creates {@link HeldMove} handles. It is replaced through
 * {@link HeldMoveSetter#set}; until then every handle is {@link #DEAD}, which does nothing.
 */
final class HeldMoveFactory {

	/**
	 * Shared do-nothing handle returned until a factory is set: resume reports false, drop ignores
	 * the call, and isLive stays false.
	 */
	static final HeldMove DEAD = new HeldMove() {
		@Override public boolean resume()   { return false; }
		@Override public void    drop()     { }
		@Override public boolean isLive()   { return false; }
	};

	/** Factory used by {@link TeleportStartEvent#defer()}. */
	static Function<TeleportStartEvent, HeldMove> factory = e -> DEAD;

	private HeldMoveFactory() { }
}
