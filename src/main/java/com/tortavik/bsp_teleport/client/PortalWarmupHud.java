package com.tortavik.bsp_teleport.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

/**
 * HUD shown at the top of the screen while a portal warms up: the portal
 * name, a countdown in seconds, and a bar that empties as the warmup runs out.
 */
public final class PortalWarmupHud
{
    private static final int W = 160;
    private static final int H = 30;

    private static String portal = "";
    private static int totalTicks;
    private static int ticksLeft;
    /** Game time when the current countdown was received, so rendering can count down from it. */
    private static long shownAt;

    private PortalWarmupHud()
    {
    }

    public static void show(String name, int total, int left, boolean isHeld)
    {
        Minecraft mc = Minecraft.m_91087_();
        portal = name;
        // Clamped to at least 1 so the bar width never divides by zero.
        totalTicks = Math.max(1, total);
        ticksLeft = left;
        // Local countdowns start from this tick; with no level loaded the HUD is not drawn anyway.
        shownAt = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    }

    public static void clear()
    {
        // An empty name is what hides the HUD, so a warmup sent with an empty name never shows.
        portal = "";
    }

    public static void onOverlay(RenderGuiOverlayEvent.Post event)
    {
        // Drawn once per frame, after the hotbar overlay.
        if (portal.isEmpty() || !event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id()))
        {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

        // Count down locally from the last server update.
        int left = (int) Math.max(0L, ticksLeft - (mc.f_91073_.m_46467_() - shownAt));

        GuiGraphics g = event.getGuiGraphics();
        int x = (event.getWindow().m_85445_() - W) / 2;
        int y = 6;

        g.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, 0xFF19D3B0);
        g.m_280509_(x, y, x + W, y + H, 0xF010151C);

        // Rounds up to whole seconds: 21 ticks show 2, 1 tick shows 1, 0 shows 0.
        int seconds = (left + 19) / 20;
        small(g, mc, portal.toUpperCase(), x + 6, y + 4, 0xFF19D3B0);
        String line = Component.m_237110_(
                "screen.bsp_teleport.portal.warmup_going", seconds).getString();
        small(g, mc, line, x + 6, y + 13, 0xFF9AA3B5);

        // Bar empties as the warmup runs out.
        int barX = x + 6, barY = y + H - 7, barW = W - 12;
        g.m_280509_(barX, barY, barX + barW, barY + 3, 0xFF0C0E12);
        // Multiply before dividing to keep integer precision. For example, 148 * 70 / 100 = 103.
        g.m_280509_(barX, barY, barX + barW * left / totalTicks, barY + 3, 0xFF19D3B0);
    }

    private static void small(GuiGraphics g, Minecraft mc, String text, int x, int y, int colour)
    {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(mc.f_91062_, text, (int) (x / 0.75f), (int) (y / 0.75f), colour, false);
        g.m_280168_().m_85849_();
    }
}
