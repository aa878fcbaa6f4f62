package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.compat.ServerUtilities;
import com.tortavik.bsp_teleport.portal.PortalChoice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lets the player pick where a portal crossing goes when it offers several options; the server decides
 * what each option's state is and acts on the answer.
 */
public class PortalChooserScreen extends Screen {

    private static final int W = 220;
    private static final int TQ = 0xFF19D3B0, BG = 0xF010151C, SLOT = 0xFF0C0E12, DIM = 0xFF2A2F3A, MUTED = 0xFF9AA3B5;
    private static final int TEXT = 0xFFE6EAF2, VIO = 0xFFB58CFF, GOLD = 0xFFFFD23A, BAD = 0xFFFF6B5C;

    private PortalChoice choice;

    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private final List<Hit> hits = new ArrayList<>();
    private int left, top, h;
    private float scale = 1f;
    private boolean answered;
    /** Whether portal coordinates are hidden right now. */
    private boolean hideCoords;

    private PortalChooserScreen(PortalChoice choice) {
        super(Component.m_237115_("screen.bsp_teleport.portal.title"));
        this.choice = choice;
    }

    /** The server's next message: choose again (updated options), or close (nothing left to choose). */
    public static void show(PortalChoice choice) {
        Minecraft mc = Minecraft.m_91087_();
        if (choice.isClose()) {
            // The server withdrew the question: mark it answered so closing does not send a cancel back.
            if (mc.f_91080_ instanceof PortalChooserScreen s) {
                s.answered = true;
                mc.m_91152_(null);
            }
            return;
        }
        if (mc.f_91080_ instanceof PortalChooserScreen s) {
            s.choice = choice;
            // An already open chooser is reused and its layout redone, because the option count
            // and therefore the height may have changed. The answered flag is kept.
            s.m_6575_(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        } else {
            mc.m_91152_(new PortalChooserScreen(choice));
        }
    }

    @Override
    protected void m_7856_() {
        // For example, 3 options give a height of 14 + 30 + 60 + 22 = 126.
        h = 14 + 30 + choice.options().size() * 20 + 22; // header and help, option rows, cancel
        scale = ClientConfig.screenScale(this.f_96543_, this.f_96544_, W, h);
        // The layout is computed in scaled space: the screen size is divided by the scale before
        // centring the panel.
        left = ((int) (this.f_96543_ / scale) - W) / 2;
        top = ((int) (this.f_96544_ / scale) - h) / 2;
    }

    // Does not pause the game, and the default Esc close is off; Esc is handled in m_7933_.
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_6913_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Re-read every frame so the coordinates hide or show as soon as the rule changes.
        hideCoords = ServerUtilities.hidesNow("bsp_teleport:portal_coordinates");
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Hit boxes are rebuilt from what this frame draws, so clicks are tested against the most
        // recent frame's layout.
        hits.clear();

        g.m_280509_(left - 1, top - 1, left + W + 1, top + h + 1, VIO);
        g.m_280509_(left, top, left + W, top + h, BG);

        g.m_280056_(this.f_96547_, choice.portal().getString().toUpperCase(), left + 10, top + 8, VIO, false);
        small(g, Component.m_237115_("screen.bsp_teleport.choose.help").getString(), left + 10, top + 19, MUTED);

        int y = top + 32;
        // Back options are drawn first, above the others.
        for (PortalChoice.Option o : choice.options()) {
            // The second loop skips back options, so each option is drawn exactly once.
            if (o.back()) y = drawBack(g, o, y);
        }
        for (PortalChoice.Option o : choice.options()) {
            if (o.back()) continue;
            boolean ok = o.state() == PortalChoice.State.OK;
            boolean denied = o.state() == PortalChoice.State.DENIED;
            int border = ok ? DIM : (denied ? BAD : DIM);
            g.m_280509_(left + 10, y, left + W - 10, y + 18, border);
            g.m_280509_(left + 11, y + 1, left + W - 11, y + 17, SLOT);
            small(g, clip(text(o.label()), 140), left + 14, y + 3,
                    ok ? TEXT : MUTED);
            small(g, clip(text(o.detail()), 140), left + 14, y + 10,
                    ok ? MUTED : (denied ? BAD : DIM));
            String key = Component.m_237115_(ok
                    ? "screen.bsp_teleport.choose.go"
                    : (denied ? "screen.bsp_teleport.choose.no_access" : "screen.bsp_teleport.choose.down")).getString();
            // A denied option gets a red button; only an OK option is clickable.
            int tint = ok ? TQ : (denied ? BAD : DIM);
            // A non-OK option passes a null action, so its button is drawn but gets no hit box.
            button(g, left + W - 14, y + 3, key, tint, ok ? TQ : MUTED, ok ? (() -> answer(o.index())) : null);
            y += 20;
        }
        button(g, left + W - 14, y + 4, Component.m_237115_("screen.bsp_teleport.choose.cancel").getString(), GOLD,
                GOLD, () -> answer(-1));
        g.m_280168_().m_85849_();
    }

    /** Masks the coordinates in a label while they are hidden. */
    private String text(Component c) {
        return (hideCoords ? PortalChoice.hidePositions(c) : c).getString();
    }

    /** Draws a back option as a full-width row with its label and detail centred. */
    private int drawBack(GuiGraphics g, PortalChoice.Option o, int y) {
        boolean ok = o.state() == PortalChoice.State.OK;
        boolean denied = o.state() == PortalChoice.State.DENIED;
        int x1 = left + 10, x2 = left + W - 10;
        g.m_280509_(x1, y, x2, y + 18, ok ? TQ : (denied ? BAD : DIM));
        g.m_280509_(x1 + 1, y + 1, x2 - 1, y + 17, SLOT);
        String label = clip(text(o.label()).toUpperCase(), 190);
        String detail = clip(text(o.detail()), 190);
        int mid = (x1 + x2) / 2;
        // Text widths are multiplied by 0.75 to match the small text scale before centring.
        small(g, label, mid - (int) (this.f_96547_.m_92895_(label) * 0.75f) / 2, y + 3,
                ok ? TQ : MUTED);
        small(g, detail, mid - (int) (this.f_96547_.m_92895_(detail) * 0.75f) / 2, y + 10,
                ok ? MUTED : (denied ? BAD : DIM));
        if (ok) hits.add(new Hit(x1, y, x2 - x1, 18, () -> answer(o.index())));
        return y + 20;
    }

    /** Sends the pick; only a cancel (negative index) marks the question answered and closes the screen. */
    private void answer(int index) {
        // Once a cancel has gone out, further clicks and Esc send nothing. Picking an option
        // leaves the screen open for the server's next message.
        if (answered) return;
        answered = index < 0;
        ClientNet.sendPortalChoice(index);
        if (index < 0) Minecraft.m_91087_().m_91152_(null);
    }

    /** Closing without an answer sends a cancel. */
    @Override
    public void m_7379_() {
        // The flag is set before sending so closing cannot send a second cancel.
        if (!answered) {
            answered = true;
            ClientNet.sendPortalChoice(-1);
        }
        super.m_7379_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The mouse position is brought into the same scaled space the hit boxes were recorded in.
        mx /= scale;
        my /= scale;
        if (button == 0) {
            // Iterate a copy: an action may change the hit list.
            for (Hit hit : new ArrayList<>(hits)) {
                if (hit.contains(mx, my)) { hit.action().run(); return true; }
            }
        }
        return true; // swallow the click so nothing behind the screen gets it
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape sends the cancel and closes the screen. Every other key is swallowed.
        if (key == 256) answer(-1); // Escape
        return true;
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // Typed characters are swallowed too.
        return true;
    }

    private int button(GuiGraphics g, int rightX, int y, String label, int border, int colour, Runnable action) {
        // The width is measured at the 0.75 text scale plus 4 pixels of padding on each side. The
        // button extends leftwards from rightX.
        int w = (int) (this.f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
        int x = rightX - w;
        g.m_280509_(x, y, x + w, y + 12, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
        small(g, label.toUpperCase(), x + 4, y + 3, colour);
        if (action != null) hits.add(new Hit(x, y, w, 12, action));
        return x;
    }

    private void small(GuiGraphics g, String text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        // The position is divided by 0.75 so that after scaling the text lands at x, y in the
        // outer coordinates.
        g.m_280056_(this.f_96547_, text, (int) (x / 0.75f), (int) (y / 0.75f), colour, false);
        g.m_280168_().m_85849_();
    }

    private String clip(String text, int maxWidth) {
        if (this.f_96547_.m_92895_(text) * 0.75f <= maxWidth) return text;
        // One character is removed at a time until the text plus "..." fits. It stops at 3
        // characters, so a very small maxWidth can still overflow.
        while (text.length() > 3 && this.f_96547_.m_92895_(text + "...") * 0.75f > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "...";
    }

}
