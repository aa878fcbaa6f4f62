package com.tortavik.bsp_teleport.portal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * What a portal's choice screen shows: the portal's name and one option per destination.
 * {@link #isClose()} is the wire's way of saying "the choice is over".
 */
public record PortalChoice(Component portal, List<Option> options) {

    /** One destination as shown to the player. {@code index} is the index the server uses to dispatch
     *  the answer. */
    public record Option(int index, Component label, Component detail, State state, boolean back) {}

    /**
     * Written and read with the buffer's enum methods on both sides, so sender and receiver need
     * the same constants in the same order.
     */
    public enum State {
        /** Clear to travel. */
        OK,
        /** The destination is down. */
        DOWN,
        /** This portal isn't allowed to reach there. */
        DENIED;
    }

    /** Tells the client to close the choice screen. */
    public static final PortalChoice CLOSE = new PortalChoice(Component.m_237119_(), List.of());

    /** Translation key of the "at a position" part of a destination, and the key it is replaced with
     *  when positions are hidden. */
    public static final String POSITION_AT = "message.bsp_teleport.portal.position_at";
    public static final String POSITION_HIDDEN = "message.bsp_teleport.portal.position_hidden";

    /**
     * Any choice with no options counts as a close, not just CLOSE, so a choice built with zero
     * destinations closes the client's screen instead of showing an empty list.
     */
    public boolean isClose() {
        return this.options.isEmpty();
    }

    /** {@code c} with its at-a-position segments replaced by the hidden form. */
    public static Component hidePositions(Component c) {
        MutableComponent out;
        // A POSITION_AT segment is replaced whole and its arguments are dropped. Any other
        // translatable keeps its key and fallback, and only its component arguments are rewritten,
        // so positions nested inside other messages are hidden too.
        if (c.m_214077_() instanceof TranslatableContents t) {
            if (POSITION_AT.equals(t.m_237508_())) {
                out = Component.m_237110_(POSITION_HIDDEN,
                        Component.m_237115_("screen.bsp_teleport.coords_hidden"));
            } else {
                // Cloned so that rewriting arguments never writes into the array of the component
                // passed in.
                Object[] args = t.m_237523_().clone();
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Component a) {
                        args[i] = hidePositions(a);
                    }
                }
                out = Component.m_264642_(t.m_237508_(), t.m_264577_(), args);
            }
        } else {
            out = MutableComponent.m_237204_(c.m_214077_());
        }
        // Style and siblings are carried over, and siblings go through the same rewrite, so
        // appended position parts are hidden as well.
        out.m_6270_(c.m_7383_());
        for (Component sibling : c.m_7360_()) {
            out.m_7220_(hidePositions(sibling));
        }
        return out;
    }

    /**
     * The field order here must match decode exactly.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130083_(this.portal);
        buf.m_130130_(this.options.size());
        for (Option o : this.options) {
            buf.m_130130_(o.index());
            buf.m_130083_(o.label());
            buf.m_130083_(o.detail());
            buf.m_130068_(o.state());
            buf.writeBoolean(o.back());
        }
    }

    /**
     * A count of 0 decodes to a choice for which isClose() is true.
     */
    public static PortalChoice decode(FriendlyByteBuf buf) {
        Component portal = buf.m_130238_();
        int n = buf.m_130242_();
        List<Option> options = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            options.add(new Option(buf.m_130242_(), buf.m_130238_(), buf.m_130238_(),
                    buf.m_130066_(State.class), buf.readBoolean()));
        }
        return new PortalChoice(portal, options);
    }
}
