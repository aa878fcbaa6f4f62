package com.tortavik.bsp_teleport.network;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Suppresses the vanilla join/leave chat system-message when enabled in the
 * config. Matching only runs inside a begin/end window that
 * {@code PlayerListMixin} opens around the joining player's placement and
 * {@code ServerGamePacketListenerMixin} around the disconnecting player's
 * handler, so other messages pay no matching cost.
 */
public final class JoinLeaveMessages {
    /**
     * One slot for the whole server. A second begin before end replaces the first player, and end
     * clears the slot unconditionally.
     */
    private static ServerPlayer current;
    private static int dropped; // count of suppressed lines

    private JoinLeaveMessages() {
    }

    /** Whether the suppression is switched on. */
    public static boolean enabled() {
        return TeleportConfig.getOr(TeleportConfig.SUPPRESS_JOIN_LEAVE, false);
    }

    /** Open the match window for {@code player}'s login or disconnect handling (placeNewPlayer, onDisconnect HEAD). */
    public static void begin(ServerPlayer player) {
        current = player;
    }

    /** Close the match window (placeNewPlayer, onDisconnect RETURN). */
    public static void end() {
        current = null;
    }

    /**
     * {@code true} when {@code message} is the open player's vanilla join/leave line
     * and suppression is on. Each match is counted and logged at debug level.
     */
    public static boolean shouldDrop(Component message) {
        ServerPlayer sp = current;
        // The window check comes first, so messages outside it return before the config is read.
        // Only lines broadcast while placeNewPlayer or onDisconnect runs are ever considered.
        if (sp == null || message == null || !enabled()) {
            return false;
        }
        List<String> names = new ArrayList<>(2);
        // Both the login name and the display name are tried, since the line may be built from
        // either.
        names.add(sp.m_36316_().getName()); // raw login name
        Component display = sp.m_5446_();
        if (display != null) {
            names.add(display.getString());
        }
        // Templates come from the server's active language table, the same one getString uses to
        // render translated components, so both sides of the comparison are in one language.
        Language lang = Language.m_128107_();
        boolean match = JoinLeaveMatcher.matches(message.getString(), names,
                lang.m_6834_("multiplayer.player.joined"),
                lang.m_6834_("multiplayer.player.joined.renamed"),
                lang.m_6834_("multiplayer.player.left"));
        if (match) {
            // The counter only grows; nothing here resets it.
            dropped++;
            BSPTeleport.LOGGER.debug("Hidden join/leave line: {}", message.getString());
        }
        return match;
    }

    /** Diagnostic: count of suppressed lines this session. */
    public static int dropped() {
        return dropped;
    }
}
