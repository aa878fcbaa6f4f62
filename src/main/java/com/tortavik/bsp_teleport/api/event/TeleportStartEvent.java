package com.tortavik.bsp_teleport.api.event;

import com.tortavik.bsp_teleport.api.Destination;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired before a teleport begins. Cancelling it stops the teleport; {@link #defer()} cancels it
 * as well and hands back a {@link HeldMove} to resume or drop the move later.
 */
@Cancelable
public class TeleportStartEvent extends Event {

	private final ServerPlayer player;
	private final Destination destination;
	private final String kind;
	/** What started this teleport; empty string when not given. */
	private final String cause;
	/** {@code true} when this event belongs to a move that was deferred and then resumed. */
	private final boolean resumed;
	/** Free-form reason text a subscriber may set, e.g. when cancelling. */
	private String reason = "";
	/** Handle created by the first {@link #defer()} call; null until then. */
	@Nullable private HeldMove held;

	/** Cause defaults to an empty string and resumed to false. */
	public TeleportStartEvent(ServerPlayer player, Destination destination, String kind) {
		this(player, destination, kind, "", false);
	}

	public TeleportStartEvent(ServerPlayer player, Destination destination, String kind, String cause, boolean resumed) {
		this.player = player;
		this.destination = destination;
		this.kind = kind;
		this.cause = cause;
		this.resumed = resumed;
	}

	public ServerPlayer player() { return player; }

	public Destination destination() { return destination; }

	public String kind() { return kind; }

	/** What started this teleport; empty when unspecified. */
	public String cause() { return cause; }

	/** {@code true} when this teleport is the resumed re-issue of a previously deferred move. */
	public boolean resumed() { return resumed; }

	public String reason() { return reason; }

	/**
	 * No check is made, so null replaces the empty default.
	 */
	public void setReason(String reason) { this.reason = reason; }

	/**
	 * Cancels the event and returns a {@link HeldMove} handle. The handle is created on the first
	 * call and the same one is returned on every later call.
	 */
	public HeldMove defer() {
		// The factory is applied once per event, so replacing it afterwards does not change a
		// handle already created.
		if (held == null) {
			held = HeldMoveFactory.factory.apply(this);
		}
		// Cancel is set on every call, so a repeated defer re-cancels an event that a later
		// subscriber uncancelled.
		setCanceled(true);
		return held;
	}

	/**
	 * Stays true once defer has run, even if the event is uncancelled afterwards.
	 */
	public boolean deferred() { return held != null; }
}
