/*
 * Lets a player edit an access board's style (one of three choices), its size percentage and its
 * title, and sends the whole config through ClientNet.sendBoard after each change. The scale
 * factor from ClientConfig and a centred panel origin in scaled space are computed when the screen
 * is set up. Each frame the render method redraws the panel and rebuilds the hits list of
 * clickable rectangles with their actions. The click handler divides the cursor position by the
 * same scale and runs the first matching hit. The title box is a real widget; every other control
 * is a painted rectangle.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.block.AccessBoardBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Configuration screen for an Access Board: its style, size and title. Sends the
 * whole config back with every change via {@link ClientNet#sendBoard}.
 */
public class AccessBoardScreen extends Screen {

    private static final int W = 240;
    private static final int H = 110;
    private static final int TQ = 0xFF19D3B0;
    private static final int BG = 0xF010151C;
    private static final int SLOT = 0xFF0C0E12;
    private static final int DIM = 0xFF2A2F3A;
    private static final int MUTED = 0xFF9AA3B5;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int VIO = 0xFFB58CFF;
    private static final int GOLD = 0xFFFFD23A;

    private final BlockPos pos;
    private int style;
    private int size;
    private String title;

    private int left;
    private int top;
    private float scale = 1f;
    private EditBox titleBox;

    /**
     * A half-open rectangle in scaled coordinates, so x=60 with w=30 accepts 60 up to but not
     * including 90.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Rebuilt during every render, so clicks only match the boxes from the most recent frame; the
     * first box added that contains the cursor wins.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * The values are the board's current state; the controls edit these local copies before each
     * send.
     */
    public AccessBoardScreen(BlockPos pos, int style, int size, String title) {
        super(Component.m_237115_("screen.bsp_teleport.board.title"));
        this.pos = pos;
        this.style = style;
        this.size = size;
        this.title = title;
    }

    /** Opens the config screen for the board at {@code pos}, reading its current values. */
    public static void open(BlockPos pos) {
        Minecraft mc = Minecraft.m_91087_();
        // Opens only when the client level is loaded and the block entity at pos is an
        // AccessBoardBlockEntity; otherwise nothing happens.
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(pos) instanceof AccessBoardBlockEntity be) {
            mc.m_91152_(new AccessBoardScreen(pos, be.style(), be.size(), be.title()));
        }
    }

    @Override
    protected void m_7856_() {
        scale = ClientConfig.screenScale(f_96543_, f_96544_, W, H);
        // The origin is in scaled space: width 480 at scale 1.5 gives 320, minus 240 is 80, halved
        // is 40.
        left = ((int) (f_96543_ / scale) - W) / 2;
        top = ((int) (f_96544_ / scale) - H) / 2;

        titleBox = new EditBox(f_96547_, left + 10, top + 62, 150, 14, Component.m_237113_("title"));
        // Caps input at TITLE_MAX characters before seeding the box with the current title.
        titleBox.m_94199_(AccessBoardBlockEntity.TITLE_MAX);
        titleBox.m_94144_(title);
        m_142416_(titleBox);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void apply() {
        // The title is trimmed before it is sent; style and size go unchanged.
        ClientNet.sendBoard(pos, style, size, titleBox.m_94155_().trim());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Cleared before drawing so hit boxes from the previous frame cannot fire.
        hits.clear();

        g.m_280509_(left - 1, top - 1, left + W + 1, top + H + 1, VIO);
        g.m_280509_(left, top, left + W, top + H, BG);

        g.m_280056_(f_96547_, title().getString().toUpperCase(), left + 10, top + 8, VIO, false);
        small(g, clip(Component.m_237115_("screen.bsp_teleport.board.help").getString(), W - 20),
                left + 10, top + 19, MUTED);

        // Style row.
        int y = top + 32;
        small(g, Component.m_237115_("screen.bsp_teleport.board.style").getString(), left + 10, y + 3, TEXT);
        int x = left + 60;
        String[] styles = {"bars", "tiles", "columns"};
        for (int i = 0; i < styles.length; i++) {
            String label = Component.m_237115_("screen.bsp_teleport.board.style." + styles[i])
                    .getString();
            // Label width at the 0.75 text scale plus 8 pixels, leaving 4 pixels of padding on
            // each side.
            int w = (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
            boolean on = style == i;
            g.m_280509_(x, y, x + w, y + 12, on ? VIO : DIM);
            g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
            small(g, label.toUpperCase(), x + 4, y + 3, on ? VIO : MUTED);
            // An effectively final copy of i for the lambda.
            final int pick = i;
            hits.add(new Hit(x, y, w, 12, () -> {
                style = pick;
                apply();
            }));
            x += w + 3;
        }

        // Size row.
        y += 16;
        small(g, Component.m_237115_("screen.bsp_teleport.board.size").getString(), left + 10, y + 3, TEXT);
        int bx = left + 60;
        // The minus button's right edge sits at left+72; bx becomes its left x plus 14, and the
        // plus button's right edge is bx+40.
        bx = button(g, bx + 12, y, "-", DIM, TQ, () -> {
            // Size moves in steps of 10 and is clamped to 60..160, so pressing minus at 60 keeps
            // 60.
            size = Math.max(60, size - 10);
            apply();
        }) + 14;
        small(g, size + "%", bx + 2, y + 3, GOLD);
        button(g, bx + 40, y, "+", DIM, TQ, () -> {
            size = Math.min(160, size + 10);
            apply();
        });

        // Re-pins the title box to the panel's current top on every frame.
        titleBox.m_253211_(top + 62);

        // Footer: done applies and closes, set only applies.
        int done = button(g, left + W - 10, top + H - 22,
                Component.m_237115_("screen.bsp_teleport.board.done").getString(), TQ, TQ, () -> {
                    apply();
                    m_7379_();
                });
        // The set button's right edge is placed 4 pixels left of the done button.
        button(g, done - 4, top + H - 22,
                Component.m_237115_("screen.bsp_teleport.portal.set").getString(), GOLD, GOLD, this::apply);

        // Widgets (the title box) are drawn in the same scaled space.
        super.m_88315_(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
        g.m_280168_().m_85849_();
    }

    private Component title() {
        return super.m_96636_();
    }

    /** Draws a right-aligned bordered button, registers its hit area and returns its left x. */
    private int button(GuiGraphics g, int rightX, int y, String label, int border, int colour, Runnable action) {
        int w = (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
        int x = rightX - w;
        g.m_280509_(x, y, x + w, y + 12, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
        small(g, label.toUpperCase(), x + 4, y + 3, colour);
        hits.add(new Hit(x, y, w, 12, action));
        return x;
    }

    private String clip(String text, int maxWidth) {
        // Returns text unchanged if it fits at 0.75 scale; otherwise drops one character at a time
        // until text plus "..." fits, but never cuts below 3 characters.
        if (f_96547_.m_92895_(text) * 0.75f <= maxWidth) {
            return text;
        }
        while (text.length() > 3 && f_96547_.m_92895_(text + "...") * 0.75f > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "...";
    }

    private void small(GuiGraphics g, String text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        // Coordinates are divided by 0.75 so that after the scale the text starts at (x, y) in the
        // caller's space.
        g.m_280056_(f_96547_, text, (int) (x / 0.75f), (int) (y / 0.75f), colour, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Brings the cursor into the same scaled space the hit boxes were recorded in.
        mx = mx / scale;
        my = my / scale;
        if (button == 0) {
            // Only the left button is checked; the first hit containing the cursor runs and
            // consumes the click, while misses fall through with the scaled coordinates.
            for (Hit hit : new ArrayList<>(hits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // The key mapping closes the screen only while the title box is unfocused, so typing that
        // key into the title doesn't close it.
        if (!titleBox.m_93696_() && f_96541_.f_91066_.f_92092_.m_90832_(key, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }
}
