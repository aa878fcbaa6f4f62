/*
 * Forwards client actions for bands, boards, access, portals, admin and shops to the server
 * through BandPackets, each send gated by ready() and nothing queued for later. A send made while
 * ready() is false is lost. Band, access, portal, admin and offer sends log a debug line when
 * dropped, while board, portal-choice and shop sends drop silently.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.access.AccessAction;
import com.tortavik.bsp_teleport.admin.AdminAction;
import com.tortavik.bsp_teleport.band.BandAction;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.portal.PortalScreenAction;
import com.tortavik.bsp_teleport.shop.ShopEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;

/** Every client → server send first checks that we are really in a world and on a live connection. */
public final class ClientNet {

    private ClientNet() {}

    /**
     * True only when a world is loaded, a packet listener exists, and its connection reports
     * itself live and still routes packets to that same listener, so a send made halfway through a
     * world change or reconnect is refused.
     */
    public static boolean ready() {
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener listener = mc.m_91403_();
        if (listener == null || mc.f_91073_ == null) return false;
        Connection connection = listener.m_104910_();
        return connection != null && connection.m_129536_() && connection.m_129538_() == listener;
    }

    public static void send(BandAction action, String arg) {
        if (ready()) BandPackets.sendAction(action, arg);
        else BSPTeleport.LOGGER.debug("Dropped band action {} while the connection was changing", action);
    }

    public static void sendBoard(BlockPos pos, int style, int size, String title) {
        if (ready()) BandPackets.sendBoardConfig(pos, style, size, title);
    }

    public static void sendAccess(AccessAction action, String arg) {
        if (ready()) BandPackets.sendAccessAction(action, arg);
        else BSPTeleport.LOGGER.debug("Dropped access action {} while the connection was changing", action);
    }

    public static void sendPortal(BlockPos pos, PortalScreenAction action, String arg) {
        if (ready()) BandPackets.sendPortalAction(pos, action, arg);
        else BSPTeleport.LOGGER.debug("Dropped portal action {} while the connection was changing", action);
    }

    /**
     * The chooser screen sends -1 here as its cancel answer; this is the one send that builds its
     * packet directly on the channel instead of through a BandPackets helper.
     */
    public static void sendPortalChoice(int index) {
        if (ready()) BandPackets.CHANNEL.sendToServer(new BandPackets.Choose(index));
    }

    public static void sendAdmin(AdminAction action, String arg) {
        if (ready()) BandPackets.sendAdminAction(action, arg);
        else BSPTeleport.LOGGER.debug("Dropped admin action {} while the connection was changing", action);
    }

    /** @see BandPackets#sendOfferBuy */
    public static void sendOfferBuy(int token, int price, boolean full, boolean take) {
        if (ready()) BandPackets.sendOfferBuy(token, price, full, take);
        else BSPTeleport.LOGGER.debug("Dropped a pop-up purchase while the connection was changing");
    }

    public static void sendShopBuy(BlockPos pos, int index, int token, int price, boolean full, boolean take) {
        if (ready()) BandPackets.sendShopBuy(pos, index, token, price, full, take);
    }

    public static void sendShopSave(BlockPos pos, String name, String message, String copyFrom, List<ShopEntry> entries) {
        if (ready()) BandPackets.sendShopSave(pos, name, message, copyFrom, entries);
    }
}
