package com.tortavik.bsp_teleport.api.event;

import java.util.function.Function;

/**
 * Public entry point for installing the factory that creates {@link HeldMove} handles.
 * Without it, deferred moves get a handle that does nothing.
 */
public final class HeldMoveSetter {

	private HeldMoveSetter() { }

	/**
	 * Affects only later defer calls; passing null makes each later defer throw
	 * NullPointerException.
	 */
	public static void set(Function<TeleportStartEvent, HeldMove> factory) {
		HeldMoveFactory.factory = factory;
	}
}
