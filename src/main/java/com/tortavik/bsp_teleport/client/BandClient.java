/*
 * Adds a band slot beside the hotbar and a key that asks the server to open the band. The scroll
 * and interaction handlers share a static selected flag: scrolling past either end of the hotbar
 * focuses the slot, and use while it is focused sends the open request. The tick handler drops
 * focus once the vanilla hotbar index changes. The overlay draws the slot in its focused or normal
 * colours after the hotbar. Server data arrives through show and showMap, which update an open
 * BandScreen in place.
 */
package com.tortavik.bsp_teleport.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.band.BandAction;
import com.tortavik.bsp_teleport.band.BandData;
import com.tortavik.bsp_teleport.map.MapData;
import com.tortavik.bsp_teleport.registry.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side band glue: the open key, the extra slot beside the vanilla hotbar,
 * and opening or refreshing the band screen.
 */
public final class BandClient {

    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.bsp_teleport.band",
            InputConstants.Type.KEYSYM,
            46,
            "key.categories.bsp_teleport");

    // Shared palette, 0xAARRGGBB.
    static final int TQ = 0xFF19D3B0;
    static final int BG = 0xF010151C;
    static final int SLOT = 0xFF0C0E12;
    static final int DIM = 0xFF2A2F3A;
    static final int MUTED = 0xFF9AA3B5;
    static final int TEXT = 0xFFE6EAF2;
    static final int VIO = 0xFFB58CFF;
    static final int GOLD = 0xFFFFD23A;
    // Denied/error text.
    static final int BAD = 0xFFFF6B5C;
    // Green toggles (switch ON, Yes).
    static final int OK = 0xFF8FE04A;

    // --- band slot ------------------------------------------------------------
    // Tracked separately from the vanilla selected slot.

    private static boolean selected;
    /**
     * Hotbar index at the moment focus was taken; the tick handler compares the current index
     * against it.
     */
    private static int rememberedSlot = -1;
    /**
     * Built lazily on the first overlay draw.
     */
    private static ItemStack icon = ItemStack.f_41583_;

    private BandClient() {}

    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_KEY);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Game bus: tick, input, overlay.
        MinecraftForge.EVENT_BUS.addListener(BandClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(BandClient::onScroll);
        MinecraftForge.EVENT_BUS.addListener(BandClient::onInteract);
        MinecraftForge.EVENT_BUS.addListener(BandClient::onOverlay);
    }

    // --- band slot -----------------------------------------------------------

    public static boolean isSelected() {
        return selected;
    }

    /** Where the band slot sits relative to the vanilla hotbar, in gui pixels. */
    public static int slotX() {
        Minecraft mc = Minecraft.m_91087_();
        // Half the width plus 91 reaches the right end of the 182-wide vanilla hotbar, then a
        // 4-pixel gap follows. A 480-wide gui gives 335, or 364 with the off-hand shift.
        int w = mc.m_91268_().m_85445_();
        // Move further right past the off-hand slot when it is drawn on the right and holds an item.
        boolean offhandRight = mc.f_91074_ != null
                && mc.f_91074_.m_5737_() == HumanoidArm.LEFT;
        return w / 2 + 91 + 4 + (offhandRight && mc.f_91074_ != null
                && !mc.f_91074_.m_21206_().m_41619_() ? 29 : 0);
    }

    public static void show(BandData data) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BandScreen open) {
            open.update(data);
        } else if (!data.refreshOnly()) {
            mc.m_91152_(new BandScreen(data));
        }
        // A refresh-only update never opens the screen by itself.
    }

    public static void showMap(MapData data) {
        // Map data is dropped unless the band screen is already open.
        if (Minecraft.m_91087_().f_91080_ instanceof BandScreen open) open.updateMap(data);
    }

    public static void open() {
        ClientNet.send(BandAction.OPEN, "");
    }

    // --- input --------------------------------------------------------------

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // Drains every queued press so none carries over to later ticks. With no player, presses
        // are consumed without sending anything.
        while (OPEN_KEY.m_90859_()) {
            if (mc.f_91074_ != null) open();
        }

        // Focus is cleared whenever there is no player.
        if (mc.f_91074_ == null) {
            selected = false;
            return;
        }
        if (selected && mc.f_91074_.m_150109_().f_35977_ != rememberedSlot) {
            // The player picked another hotbar slot: that drops the band focus.
            selected = false;
        }
    }

    private static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91074_.m_5833_()) return;
        // Only the sign matters, so a large scroll delta still moves one step.
        int delta = (int) Math.signum(event.getScrollDelta());
        if (delta == 0) return;

        Inventory inv = mc.f_91074_.m_150109_();
        // The slot sits in the scroll cycle between slot 8 and slot 0. A positive step out of it
        // goes to 8 and a negative step to 0. Entering it needs a positive step at 0 or a negative
        // step at 8. Cancelling stops vanilla from also moving the hotbar.
        if (selected) {
            // Scrolling while selected hands the player back their own hotbar.
            selected = false;
            inv.f_35977_ = delta > 0 ? 8 : 0;
            event.setCanceled(true);
        } else if ((delta > 0 && inv.f_35977_ == 0) || (delta < 0 && inv.f_35977_ == 8)) {
            selected = true;
            // Stored so the tick handler can notice any later change of hotbar index.
            rememberedSlot = inv.f_35977_;
            event.setCanceled(true);
        }
    }

    private static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!selected || Minecraft.m_91087_().f_91080_ != null) return;
        // Use opens the band, and the event is cancelled without an arm swing.
        if (event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            open();
        } else if (event.isAttack()) {
            // Left-click with the band focused does nothing.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    private static void onOverlay(RenderGuiOverlayEvent.Post event) {
        // Runs only after the vanilla hotbar overlay, and not when there is no player or either
        // other condition on the next line holds.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) return;

        if (icon.m_41619_()) {
            icon = new ItemStack(ModItems.TELEPORT_BAND.get());
        }
        GuiGraphics g = event.getGuiGraphics();
        int h = event.getWindow().m_85446_();
        int x = slotX();
        // Sits 22 pixels up from the bottom, level with the vanilla hotbar. A one-pixel border
        // surrounds a 22-pixel square, and the icon is inset by 3.
        int y = h - 22;
        g.m_280509_(x - 1, y - 1, x + 23, y + 23, selected ? TQ : DIM);
        g.m_280509_(x, y, x + 22, y + 22, selected ? 0xFF0F2A28 : SLOT);
        g.m_280480_(icon, x + 3, y + 3);

        if (selected) {
            g.m_280168_().m_85836_();
            // The hint is drawn at half scale, with coordinates doubled so it lands two pixels
            // left of and seven above the slot.
            g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
            g.m_280056_(mc.f_91062_, "RIGHT CLICK", (int) ((x - 2) / 0.5f),
                    (int) ((y - 7) / 0.5f), TQ, false);
            g.m_280168_().m_85849_();
        }
    }

    static void log(String s) {
        // Logs at debug level, so whether anything appears depends on the logger configuration.
        BSPTeleport.LOGGER.debug(s);
    }
}
