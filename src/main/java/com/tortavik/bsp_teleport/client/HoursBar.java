package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.access.OpenHours;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;

/** A 24-hour bar: the day runs left to right, open windows are lit and a marker shows the current minute. */
final class HoursBar {

    private static final int LIT = 0x9919D3B0;

    private HoursBar() {}

    /** {@code now} is the minute of the day (0..1439), or -1 to draw no marker. */
    static void draw(GuiGraphics g, int x, int y, int w, int h, @Nullable OpenHours hours, int now) {
        g.m_280509_(x, y, x + w, y + h, 0xFF2A2F3A);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF0C0E12);
        int inner = w - 2;
        if (hours != null) {
            for (OpenHours.Window win : hours.windows()) {
                int open = win.open();
                int close = win.close();
                // Equal open and close times fall into the wrapping branch, which lights the whole
                // day.
                if (open < close) {
                    span(g, x + 1, y + 1, inner, h - 2, open, close);
                } else {
                    // Window wraps past midnight.
                    span(g, x + 1, y + 1, inner, h - 2, open, 1440);
                    span(g, x + 1, y + 1, inner, h - 2, 0, close);
                }
            }
        }
        if (now >= 0) {
            // Minutes scale across the inner width. For example, with w = 240 (inner 238) and now
            // = 720, the marker sits at x + 1 + 119.
            int nx = x + 1 + now * inner / 1440;
            g.m_280509_(nx - 1, y - 2, nx + 1, y + h + 2, 0xFFFFD23A);
        }
    }

    private static void span(GuiGraphics g, int x, int y, int w, int h, int from, int to) {
        int a = x + from * w / 1440;
        int b = x + to * w / 1440;
        // Every window is at least 1 pixel wide, so a very short window stays visible.
        g.m_280509_(a, y, Math.max(a + 1, b), y + h, LIT);
    }
}
