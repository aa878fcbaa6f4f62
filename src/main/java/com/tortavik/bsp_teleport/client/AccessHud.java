/*
 * After the hotbar overlay is drawn, paints the access entries from ClientAccess.hudEntries in a
 * layout chosen by ClientConfig.accessHud: "strip", "column", or row for any other value. Each
 * entry gets a frame colour from its tier, an icon item from ClientAccess.tokenFor, and a
 * shortened target name. Rent entries also show their remaining time. Nothing is drawn when there
 * is no player, when ClientAccess is disabled or when the list is empty.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

/** Draws the player's access entries next to the hotbar in the configured style. */
public final class AccessHud {

    private static final int GOLD = 0xFFFFD23A;
    private static final int TQ = 0xFF19D3B0;
    private static final int VIO = 0xFFB58CFF;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int STRIP_BG = 0xA0000000;

    private AccessHud() {
    }

    public static void onOverlay(RenderGuiOverlayEvent.Post event) {
        // Other overlays are ignored, so drawing happens once per frame, right after the hotbar.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) {
            return;
        }
        if (!ClientAccess.enabled()) {
            return;
        }
        List<ClientAccess.Entry> entries = ClientAccess.hudEntries();
        if (entries.isEmpty()) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        int w = event.getWindow().m_85445_();
        int h = event.getWindow().m_85446_();
        switch (ClientConfig.accessHud()) {
            case "strip" -> strip(g, mc, entries, w, h);
            case "column" -> column(g, mc, entries, w, h);
            default -> row(g, mc, entries, w, h);
        }
    }

    private static int frame(ClientAccess.Entry e) {
        // MAIN is gold, FULL is turquoise, and every other tier is violet.
        return e.tier() == AccessGrant.Tier.MAIN ? GOLD : e.tier() == AccessGrant.Tier.FULL ? TQ : VIO;
    }

    private static ItemStack icon(ClientAccess.Entry e) {
        // Token 0 means the teleport band; any other n selects ACCESS_TOKENS[n-1].
        int token = ClientAccess.tokenFor(e.kind(), e.target());
        return token == 0 ? new ItemStack(ModItems.TELEPORT_BAND.get())
                : new ItemStack(ModItems.ACCESS_TOKENS[token - 1].get());
    }

    private static String shortName(String server) {
        // Removes a leading "BSP-" and then keeps at most 9 characters, so "BSP-Northgate01"
        // becomes "Northgate".
        String s = server.startsWith("BSP-") ? server.substring(4) : server;
        return s.length() > 9 ? s.substring(0, 9) : s;
    }

    // --- styles ---

    /** Icons above the hotbar with a name (and rent timer) beneath each. */
    private static void row(GuiGraphics g, Minecraft mc, List<ClientAccess.Entry> entries, int w, int h) {
        // Starts 22 pixels right of centre and 68 above the bottom; each entry advances 30 pixels.
        int x = w / 2 + 22;
        int y = h - 22 - 46;
        for (ClientAccess.Entry e : entries) {
            g.m_280509_(x - 1, y - 1, x + 17, y + 17, frame(e));
            g.m_280509_(x, y, x + 16, y + 16, 0xC0101418);
            g.m_280480_(icon(e), x, y);
            tiny(g, mc, shortName(e.target()), x, y + 18, TEXT);
            if (e.tier() == AccessGrant.Tier.RENT) {
                tiny(g, mc, AccessGrant.describeLeft(e.remainingMs()), x, y + 24, 0xFFD9C9FF);
            }
            x += 30;
        }
    }

    /** One compact translucent card: small icon plus label per entry. */
    private static void strip(GuiGraphics g, Minecraft mc, List<ClientAccess.Entry> entries, int w, int h) {
        int x = w / 2 + 12;
        int y = h - 22 - 40;
        int width = 6;
        for (ClientAccess.Entry e : entries) {
            // Precomputed with the same advance as the drawing loop (icon 16, label at half scale,
            // gap 8) so the background spans every entry.
            width += 16 + (int) (mc.f_91062_.m_92895_(label(e)) * 0.5f) + 8;
        }
        g.m_280509_(x - 3, y - 2, x + width, y + 14, STRIP_BG);
        for (ClientAccess.Entry e : entries) {
            g.m_280509_(x - 1, y - 1, x + 13, y + 13, frame(e));
            g.m_280168_().m_85836_();
            // Translates to the slot, then scales by 0.75 so the 16-pixel icon becomes 12 and fits
            // inside the 14-pixel frame.
            g.m_280168_().m_252880_(x, y, 0f);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(icon(e), 0, 0);
            g.m_280168_().m_85849_();
            tiny(g, mc, label(e), x + 16, y + 4,
                    e.tier() == AccessGrant.Tier.RENT ? 0xFFD9C9FF : TEXT);
            x += 16 + (int) (mc.f_91062_.m_92895_(label(e)) * 0.5f) + 8;
        }
    }

    /** Vertical stack at the right edge, growing upwards, names to the left of the icons. */
    private static void column(GuiGraphics g, Minecraft mc, List<ClientAccess.Entry> entries, int w, int h) {
        // The icon sits 8 pixels from the right edge; each further entry is placed 20 pixels
        // higher.
        int x = w - 8 - 16;
        int y = h - 48;
        for (ClientAccess.Entry e : entries) {
            g.m_280509_(x - 1, y - 1, x + 17, y + 17, frame(e));
            g.m_280509_(x, y, x + 16, y + 16, 0xC0101418);
            g.m_280480_(icon(e), x, y);
            String text = label(e);
            // Right-aligns the label so it ends 4 pixels left of the icon, using its half-scale
            // width.
            tiny(g, mc, text, x - 4 - (int) (mc.f_91062_.m_92895_(text) * 0.5f), y + 5,
                    e.tier() == AccessGrant.Tier.RENT ? 0xFFD9C9FF : TEXT);
            y -= 20;
        }
    }

    private static String label(ClientAccess.Entry e) {
        return e.tier() == AccessGrant.Tier.RENT
                ? shortName(e.target()) + " " + AccessGrant.describeLeft(e.remainingMs())
                : shortName(e.target());
    }

    private static void tiny(GuiGraphics g, Minecraft mc, String text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
        // Coordinates are doubled to undo the 0.5 scale, and the text is drawn with a shadow.
        g.m_280056_(mc.f_91062_, text, (int) (x / 0.5f), (int) (y / 0.5f), colour, true);
        g.m_280168_().m_85849_();
    }
}
