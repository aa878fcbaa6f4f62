/*
 * Shows one popup in two layouts chosen by the popup type: a denied notice with token offers, and
 * a server picker with a Yes/No confirmation step. Each frame the render pass draws at the
 * configured scale and rebuilds the list of clickable rectangles. The mouse handler divides the
 * cursor by the same scale and runs the first rectangle it hits. The popup height is computed from
 * the same counts the draw methods use, so the two must change together. show hands new data to
 * the shop screen when that screen can take it; otherwise it refreshes an open popup or opens a
 * new one.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.access.AccessAction;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessPopup;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.item.AccessTokenItem;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Warp-denied popup + server picker. One class because they share the same
 * chrome; only the body and footer differ. Buttons are hit-tested rather than real
 * widgets.
 *
 * <p>{@link #show(AccessPopup)} is the entry point. If a popup is already open it
 * hands the open screen the fresh data instead of stacking another.
 */
public class AccessScreen extends Screen {

    /**
     * Panel width in scaled units; item rows, server rows and right-aligned buttons are all laid
     * out against it.
     */
    private static final int W = 320;

    // Same palette as BandClient.
    private static final int TQ = 0xFF19D3B0;
    private static final int BG = 0xF010151C;
    private static final int SLOT = 0xFF0C0E12;
    private static final int DIM = 0xFF2A2F3A;
    private static final int MUTED = 0xFF9AA3B5;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int VIO = 0xFFB58CFF;
    private static final int GOLD = 0xFFFFD23A;
    private static final int BAD = 0xFFFF6B5C;
    private static final int OK = 0xFF8FE04A;

    /**
     * Replaced in place by show, so the next frame reflects the newest server data without
     * reopening the screen.
     */
    private AccessPopup data;
    /**
     * Panel origin in scaled coordinates, recomputed whenever the screen is sized.
     */
    private int left;
    private int top;

    /**
     * Clickable area recorded during render. contains is half-open, so a 40-wide hit at x=100
     * covers 100 up to but not including 140.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
    private float scale = 1f;
    /**
     * Filled by button during render and read by the mouse handler, so a click always matches the
     * layout last drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Server name awaiting Yes/No in the picker. Null means no confirmation row and 22 fewer
     * pixels of height.
     */
    private @Nullable String confirming;

    public AccessScreen(AccessPopup data) {
        super(Component.m_237115_("screen.bsp_teleport.access.title"));
        this.data = data;
    }

    /** Open the popup, or refresh the one that's already open. */
    public static void show(AccessPopup data) {
        Minecraft mc = Minecraft.m_91087_();
        // The shop screen gets first claim on the data; this popup opens or refreshes only if it
        // declines.
        if (AccessShopScreen.canOffer(data)) {
            AccessShopScreen.offer(data);
        } else if (mc.f_91080_ instanceof AccessScreen s) {
            // Refreshing drops any pending confirmation, because the old server name may not be in
            // the new list.
            s.data = data;
            s.confirming = null;
        } else {
            mc.m_91152_(new AccessScreen(data));
        }
    }

    /**
     * Must agree with the draw methods. Denied is a fixed 96. The picker is 70 plus 18 per row,
     * capped at six rows, plus 22 while confirming, so four servers with a pending choice give
     * 70+72+22=164.
     */
    private int height() {
        return data.type() == AccessPopup.Type.DENIED
                ? 96
                : 70 + Math.min(6, data.servers().size()) * 18 + (confirming != null ? 22 : 0);
    }

    @Override
    protected void m_7856_() {
        // Scale comes from ClientConfig with a W by 160 layout size. left centres the W-wide panel
        // in the width divided by scale, so a width of 640 at scale 1 gives (640-320)/2=160.
        scale = ClientConfig.screenScale(f_96543_, f_96544_, W, 160);
        left = ((int) (f_96543_ / scale) - W) / 2;
        // Top-anchored, not centred.
        top = 16;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Hits are rebuilt from scratch so buttons from the other layout, or from a row that has
        // gone, can no longer be clicked.
        hits.clear();
        int h = height();
        // Red border when denied, gold when choosing a server.
        int border = data.type() == AccessPopup.Type.DENIED ? BAD : GOLD;
        // The border rectangle is one pixel larger all round, and the background then covers
        // everything but that pixel.
        g.m_280509_(left - 1, top - 1, left + W + 1, top + h + 1, border);
        g.m_280509_(left, top, left + W, top + h, BG);

        if (data.type() == AccessPopup.Type.DENIED) drawDenied(g, border);
        else drawChoose(g);

        // The inherited render receives the cursor in the same scaled space as everything drawn
        // here.
        super.m_88315_(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
        g.m_280168_().m_85849_();
    }

    private ItemStack tokenStack(int token, AccessGrant.Tier tier, int hours) {
        // Token numbers are 1-based indexes into ACCESS_TOKENS. Anything outside 1..COUNT yields
        // an empty stack, so nothing is drawn for it.
        if (token < 1 || token > TokenAssignment.COUNT) return ItemStack.f_41583_;
        return ((AccessTokenItem) ModItems.ACCESS_TOKENS[token - 1].get())
                .stack(tier, hours);
    }

    // --- denied -----------------------------------------------------------

    private void drawDenied(GuiGraphics g, int border) {
        g.m_280056_(f_96547_, Component.m_237110_("screen.bsp_teleport.access.denied_title", data.target())
                .getString().toUpperCase(), left + 10, top + 8, border, false);
        // The help line is clipped to W-20 = 300 pixels. The hint variant is used only when a hint
        // is present.
        small(g, clip(data.hint().isEmpty()
                ? Component.m_237115_("screen.bsp_teleport.access.denied_help").getString()
                : Component.m_237110_("screen.bsp_teleport.access.denied_help_hint", data.hint()).getString(), W - 20),
                left + 10, top + 19, MUTED);

        int y = top + 32;
        if (data.token() > 0) {
            String name = "Access Token " + TokenAssignment.roman(data.token());
            // Two 147-wide rows with a 6-pixel gap span 10+147+6+147 = 310, leaving a 10-pixel
            // margin on each side. The rental stack goes left, the full stack right.
            itemRow(g, left + 10, y, 147,
                    tokenStack(data.token(), AccessGrant.Tier.RENT, data.rentHours()),
                    name, Component.m_237110_("screen.bsp_teleport.access.rent_stack",
                            data.target(), data.rentHours()).getString());
            itemRow(g, left + 10 + 147 + 6, y, 147,
                    tokenStack(data.token(), AccessGrant.Tier.FULL, 0),
                    name, Component.m_237110_("screen.bsp_teleport.access.full_stack",
                            data.target()).getString());
        } else {
            // No token to offer for this target: just say so.
            g.m_280509_(left + 10, y, left + W - 10, y + 30, DIM);
            g.m_280509_(left + 11, y + 1, left + W - 11, y + 29, SLOT);
            small(g, Component.m_237110_("screen.bsp_teleport.access.no_token", data.target()).getString(),
                    left + 16, y + 11, MUTED);
        }

        int bx = left + W - 10;
        // button returns its left edge, and subtracting 4 leaves the gap for the next button.
        // Buttons are laid out right to left from the panel edge, 20 pixels above the fixed 96
        // bottom.
        bx = button(g, bx, top + 96 - 20, Component.m_237115_("screen.bsp_teleport.access.close").getString(),
                DIM, MUTED, this::m_7379_) - 4;
        // Without a main server, offer to pick one next to Close.
        if (data.noMain()) {
            button(g, bx, top + 96 - 20,
                    Component.m_237115_("screen.bsp_teleport.access.choose_main").getString(), GOLD, GOLD,
                    () -> ClientNet.sendAccess(AccessAction.CHOOSE_OPEN, ""));
        }
    }

    // --- choose server ----------------------------------------------------

    private void drawChoose(GuiGraphics g) {
        g.m_280056_(f_96547_, Component.m_237115_("screen.bsp_teleport.access.choose_title").getString().toUpperCase(),
                left + 10, top + 8, GOLD, false);
        small(g, Component.m_237115_("screen.bsp_teleport.access.choose_help").getString(), left + 10, top + 19, MUTED);

        int y = top + 32;
        int shown = 0;
        for (AccessPopup.ServerChoice s : data.servers()) {
            // The post-increment stops the loop after six rows, the same cap that height uses.
            if (shown++ >= 6) break;
            // With nothing pending, confirming is null and equals is simply false, so no row is
            // highlighted.
            boolean sel = s.server().equals(confirming);
            g.m_280509_(left + 10, y, left + W - 10, y + 16, sel ? GOLD : DIM);
            g.m_280509_(left + 11, y + 1, left + W - 11, y + 15, SLOT);
            if (s.token() > 0) {
                // Small token icon at three-quarter size.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(left + 13, y + 2, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                g.m_280480_(tokenStack(s.token(), AccessGrant.Tier.FULL, 0), 0, 0);
                g.m_280168_().m_85849_();
            }
            g.m_280056_(f_96547_, s.server(), left + 28, y + 4, sel ? GOLD : TEXT, false);
            // The counts start 8 pixels after the measured server name, so they follow names of
            // any width.
            small(g, Component.m_237110_("screen.bsp_teleport.access.counts", s.home(), s.full(), s.rent())
                            .getString(),
                    left + 28 + f_96547_.m_92895_(s.server()) + 8, y + 5, GOLD);
            // Choose only sets confirming. The confirmation row and its buttons appear when the
            // next frame rebuilds the layout.
            button(g, left + W - 14, y + 2,
                    Component.m_237115_("screen.bsp_teleport.access.choose").getString(),
                    GOLD, GOLD, () -> confirming = s.server());
            y += 18;
        }
        // An empty list gets a message row here that height() does not count; the 70 base still
        // fits it above the Close button.
        if (data.servers().isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.access.no_servers").getString(), left + 12, y + 4, MUTED);
            y += 18;
        }

        if (confirming != null) {
            g.m_280509_(left + 10, y, left + W - 10, y + 18, GOLD);
            g.m_280509_(left + 11, y + 1, left + W - 11, y + 17, SLOT);
            small(g, Component.m_237110_("screen.bsp_teleport.access.confirm", confirming).getString(),
                    left + 14, y + 2, TEXT);
            small(g, Component.m_237115_("screen.bsp_teleport.access.confirm_help").getString(),
                    left + 14, y + 10, MUTED);
            int bx = left + W - 14;
            bx = button(g, bx, y + 3, Component.m_237115_("screen.bsp_teleport.admin.no").getString(),
                    DIM, MUTED, () -> confirming = null) - 4;
            // Copied to a local so Yes sends the name shown on this frame, even if confirming
            // changes before the click runs.
            String name = confirming;
            button(g, bx, y + 3, Component.m_237115_("screen.bsp_teleport.admin.yes").getString(),
                    OK, OK, () -> {
                        // Sends the chosen server and closes; nothing on this screen waits for a
                        // reply.
                        ClientNet.sendAccess(AccessAction.CHOOSE, name);
                        m_7379_();
                    });
            y += 22;
        }

        button(g, left + W - 10, y + 2,
                Component.m_237115_("screen.bsp_teleport.access.close").getString(), DIM, MUTED, this::m_7379_);
    }

    // --- widgets ----------------------------------------------------------

    private void itemRow(GuiGraphics g, int x, int y, int w, ItemStack stack,
                         String name, String sub) {
        g.m_280509_(x, y, x + w, y + 30, DIM);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 29, SLOT);
        g.m_280480_(stack, x + 6, y + 7);
        g.m_280056_(f_96547_, name, x + 28, y + 6, TEXT, false);
        small(g, clip(sub, w - 34), x + 28, y + 18, GOLD);
    }

    private int button(GuiGraphics g, int rightX, int y, String label,
                       int border, int colour, Runnable action) {
        // Width is the uppercase label measured at 0.75 scale plus 4 pixels of padding per side,
        // so a label measuring 40 gives 30+8=38. The hit is registered and the left edge returned,
        // so callers can chain buttons leftwards.
        int w = (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
        int x = rightX - w;
        g.m_280509_(x, y, x + w, y + 12, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
        small(g, label.toUpperCase(), x + 4, y + 3, colour);
        hits.add(new Hit(x, y, w, 12, action));
        return x;
    }

    /**
     * Draws at three-quarter size. The position is divided by 0.75 before scaling so the text
     * lands at the given x, y: x=30 becomes 40, which draws at 30.
     */
    private void small(GuiGraphics g, String s, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(f_96547_, s, (int) (x / 0.75f), (int) (y / 0.75f), colour, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Widths are measured at 0.75 to match small. Characters are dropped one at a time until the
     * text plus "..." fits, but never below three characters, so a very small maxWidth can still
     * return text wider than asked.
     */
    private String clip(String s, int maxWidth) {
        if (f_96547_.m_92895_(s) * 0.75f <= maxWidth) return s;
        while (s.length() > 3 && f_96547_.m_92895_(s + "...") * 0.75f > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Converts the cursor into the scaled space the hits were recorded in.
        mx /= scale;
        my /= scale;
        if (button == 0) {
            // Handles only button 0. The loop runs over a copy so an action that changes the list
            // cannot disturb it, and the first hit in drawing order wins.
            for (Hit hit : new ArrayList<>(hits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    return true;
                }
            }
        }
        // Unhandled clicks pass to the inherited handler with coordinates already divided by
        // scale.
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // A key matching that mapping, reached through the inherited client's options, closes the
        // popup the same way the Close button does.
        if (f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
