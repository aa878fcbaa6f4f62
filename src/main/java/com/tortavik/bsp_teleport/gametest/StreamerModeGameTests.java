/*
 * Game tests for the Streamer Mode adapter in ServerUtilities and for PortalChoice.hidePositions.
 * The first three tests drive ServerUtilities.resolve and hidesNow against no mod, a class name
 * that does not exist, a class with the wrong signature, and FakeStreamerMode. FakeStreamerMode's
 * HIDDEN set decides each answer, throwOnAsk makes a call fail, and ASKED records every question
 * that reaches it. The adapter keeps static state across tests, so those three tests clear it in a
 * finally block. The last test sends a PortalChoice through encode and decode, then checks hiding
 * on the decoded components.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.compat.ServerUtilities;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.portal.PortalChoice;
import com.tortavik.bsp_teleport.portal.PortalDestination;
import com.tortavik.bsp_teleport.portal.Portals;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the adapter to Server Utilities' Streamer Mode.
 * {@link FakeStreamerMode} stands in for the real mod.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class StreamerModeGameTests {

    /**
     * Every test in this class runs on the same template.
     */
    private static final String EMPTY = "empty";

    /** Without the mod installed, coordinates are shown. */
    @GameTest(m_177046_ = EMPTY)
    public static void without_server_utilities_coordinates_are_never_hidden(GameTestHelper h) {

        // With the real mod loaded the adapter could resolve it and answer true, so the premise of
        // this test would not hold.
        if (ModList.get().isLoaded("bsp_server_utilities")) {
            h.m_177284_("this test expects a dev run without bsp_server_utilities");
            return;
        }

        // Clearing first means an adapter resolved by an earlier test cannot make it look present
        // here.
        ServerUtilities.clear();
        try {
            if (ServerUtilities.hidesNow("bsp_teleport:band_coordinates")
                    || ServerUtilities.hidesNow("bsp_teleport:portal_coordinates")) {
                h.m_177284_("a missing Server Utilities must answer false");
                return;
            }
            if (ServerUtilities.isPresent()) {
                h.m_177284_("the adapter should report itself absent");
                return;
            }

            h.m_177412_();
        } finally {
            // Clearing afterwards leaves the adapter unresolved for whichever test runs next.
            ServerUtilities.clear();
        }
    }

    /**
     * A name that resolves to nothing, or to a method of the wrong shape, must
     * answer false.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_missing_class_or_a_wrong_signature_answers_false(GameTestHelper h) {

        try {
            // resolve returns null when it succeeds and a failure message otherwise, so null here
            // means a class that does not exist was accepted.
            if (ServerUtilities.resolve("com.tortavik.bsp_server_utilities.api.NoSuchClass") == null) {
                h.m_177284_("a missing class should not resolve");
                return;
            }
            // After a failed resolve, the adapter must keep answering false rather than reuse
            // anything from before.
            if (ServerUtilities.hidesNow("bsp_teleport:band_coordinates")) {
                h.m_177284_("a missing class must answer false");
                return;
            }

            // WrongSignature exists, so it is the method's return type alone that must make the
            // resolve fail.
            if (ServerUtilities.resolve(FakeStreamerMode.WrongSignature.class.getName()) == null) {
                h.m_177284_("hidesNow returning Boolean instead of boolean should not resolve");
                return;
            }
            if (ServerUtilities.hidesNow("bsp_teleport:band_coordinates")) {
                h.m_177284_("a wrong signature must answer false");
                return;
            }

            h.m_177412_();
        } finally {
            // Without this, the failed resolve would be left behind for later tests.
            ServerUtilities.clear();
        }
    }

    /**
     * Every question reaches Streamer Mode: no answer is kept between calls,
     * and a failing call answers false without being kept either.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void every_draw_asks_again_and_a_failure_answers_false(GameTestHelper h) {

        // ASKED and HIDDEN are static, so they are reset before and after the test to keep each
        // run's record to its own calls.
        FakeStreamerMode.reset();
        try {
            String failure = ServerUtilities.resolve(FakeStreamerMode.class.getName());
            if (failure != null) {
                h.m_177284_("the stand-in should resolve: " + failure);
                return;
            }

            FakeStreamerMode.HIDDEN.add("bsp_teleport:band_coordinates");
            if (!ServerUtilities.hidesNow("bsp_teleport:band_coordinates")) {
                h.m_177284_("the band's coordinates should be hidden");
                return;
            }
            // Only the key placed in HIDDEN is hidden, so the two keys are answered independently.
            if (ServerUtilities.hidesNow("bsp_teleport:portal_coordinates")) {
                h.m_177284_("the portal screen's coordinates should be shown");
                return;
            }

            // If the adapter cached its answer, the band would still read as hidden after this
            // clear.
            FakeStreamerMode.HIDDEN.clear();
            if (ServerUtilities.hidesNow("bsp_teleport:band_coordinates")) {
                h.m_177284_("the answer was kept from the frame before");
                return;
            }

            // ...and a failure is not kept as "show the coordinates" either.
            FakeStreamerMode.HIDDEN.add("bsp_teleport:portal_coordinates");
            // The portal key is now in HIDDEN, so a true answer could only come from the fake;
            // false shows that the throw was turned into false.
            FakeStreamerMode.throwOnAsk = true;
            if (ServerUtilities.hidesNow("bsp_teleport:portal_coordinates")) {
                h.m_177284_("a failing call must answer false");
                return;
            }

            FakeStreamerMode.throwOnAsk = false;
            // True here shows the earlier failure was not stored as a standing answer.
            if (!ServerUtilities.hidesNow("bsp_teleport:portal_coordinates")) {
                h.m_177284_("after a failure the next question should be asked again");
                return;
            }

            // The five questions come from the calls above, in order: band, portal, band, the
            // failing portal question, and portal again. The failing call counts because it still
            // reached the fake.
            List<String> expected = List.of(
                    "bsp_teleport:band_coordinates", "bsp_teleport:portal_coordinates",
                    "bsp_teleport:band_coordinates", "bsp_teleport:portal_coordinates",
                    "bsp_teleport:portal_coordinates");
            if (!FakeStreamerMode.ASKED.equals(expected)) {
                h.m_177284_("every question should reach Streamer Mode once, got " + FakeStreamerMode.ASKED);
                return;
            }

            h.m_177412_();
        } finally {
            FakeStreamerMode.reset();
            ServerUtilities.clear();
        }
    }

    /**
     * The portal chooser must hide a position destination's coordinates, and
     * nothing but the position.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void the_portal_chooser_hides_a_position_destinations_coordinates(GameTestHelper h) {

        // Each coordinate has a distinct integer part, so the digit search below can tell whether
        // any of them survived.
        PortalDestination plain = PortalDestination.position(
                new Position("BSP-Far", "minecraft:overworld", 1234.5, 77.0, -5678.2, 0f, 0f));
        // The same position given the admin-typed label Market, to show that only the position
        // piece is hidden and the label is kept.
        PortalDestination named = new PortalDestination(
                PortalDestination.Kind.POSITION, "", plain.position(), "Market");
        // A random destination has no position, so its text must come through untouched.
        PortalDestination random = PortalDestination.random("BSP-Far");

        PortalChoice sent = new PortalChoice(Component.m_237113_("Gate"), List.of(
                new PortalChoice.Option(0, Portals.labelOf(plain),
                        Component.m_237110_("message.bsp_teleport.portal.leads_to",
                                new Object[] { Portals.ownName(plain), "BSP-Far" }), PortalChoice.State.OK, false),
                new PortalChoice.Option(1, Portals.labelOf(named),
                        Component.m_237110_("message.bsp_teleport.portal.leads_to",
                                new Object[] { Portals.ownName(named), "BSP-Far" }), PortalChoice.State.OK, false),
                new PortalChoice.Option(2, Portals.labelOf(random),
                        Portals.ownName(random), PortalChoice.State.OK, false)));

        // The components are tested after a network round trip, which is the form the client's
        // screen receives.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buf);
        PortalChoice got = PortalChoice.decode(buf);

        // Only options 0 and 1 have a position; option 2 is checked separately below.
        for (int i = 0; i < 2; i++) {
            for (Component c : List.of(got.options().get(i).label(), got.options().get(i).detail())) {

                // Working on the serialized JSON lets the test search for translation keys and
                // digits anywhere in the component tree.
                String before = Component.Serializer.m_130703_(c);
                String after = Component.Serializer.m_130703_(PortalChoice.hidePositions(c));
                boolean position = before.contains("message.bsp_teleport.portal.position_at");

                // These strings are prefixes of the formatted coordinates, so any rendering of
                // 1234.5, 77.0 or -5678.2 will contain one of them.
                for (String digits : List.of("1234", "77", "-5678")) {
                    if (after.contains(digits)) {
                        h.m_177284_("option " + i + " still carries " + digits + ": " + after);
                        return;
                    }
                }
                // The position piece is replaced by the hidden piece, exactly
                // where it stood and nowhere else.
                if (position != after.contains("message.bsp_teleport.portal.position_hidden")
                        || after.contains("message.bsp_teleport.portal.position_at")) {
                    h.m_177284_("option " + i + " should read position \u2022 \u2022 \u2022 exactly where it read"
                            + " position x, y, z: " + before + " -> " + after);
                    return;
                }
                // A component that never held a position must serialize exactly as before.
                if (!position && !after.equals(before)) {
                    h.m_177284_("option " + i + " without a position changed: " + before + " -> " + after);
                    return;
                }
            }
        }

        // Hiding must not touch a label an admin typed, nor a destination
        // that was never a position.
        if (!Component.Serializer.m_130703_(got.options().get(0).detail())
                .contains("message.bsp_teleport.portal.position_at")
                || !Component.Serializer.m_130703_(got.options().get(1).detail()).contains("BSP-Far")) {
            // If decoding had dropped the position piece or the server name, the checks above
            // would have passed without testing anything.
            h.m_177284_("the test's own setup is wrong: the packet should keep the position piece and the server");
            return;
        }
        // getString gives the plain text, so any piece added to the label would show here.
        if (!"Market".equals(PortalChoice.hidePositions(got.options().get(1).label()).getString())) {
            h.m_177284_("a label an admin typed should stay as typed");
            return;
        }
        Component other = got.options().get(2).detail();
        // The full serialized form is compared, so even a change in style or structure counts as a
        // change.
        if (!Component.Serializer.m_130703_(PortalChoice.hidePositions(other))
                .equals(Component.Serializer.m_130703_(other))) {
            h.m_177284_("a random destination's text should not change");
            return;
        }

        h.m_177412_();
    }
}
