package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The home servers board for BspCore: one line per server with its home, full and rent counts from
 * {@link ClientAccess#counts}.
 *
 * <p>Line icon = the server's token item, looked up from the token assignments, so the icons follow
 * any change to the token set.
 */
public final class HomeServersBoard {

    public static final ResourceLocation ID = new ResourceLocation("bsp_teleport", "home_servers");

    private HomeServersBoard() {}

    public static void register() {
        BspCore.registerBoard(ID, Component.m_237115_("screen.bsp_teleport.board.home_servers"),
                HomeServersBoard::lines);
    }

    static List<BspCore.BoardEntry> lines() {
        // When access is disabled the cache is left alone and nothing is shown.
        if (!ClientAccess.enabled()) return List.of();
        List<ClientAccess.Count> counts = ClientAccess.counts();
        // This compares references, not contents. Tokens and counts are always replaced together
        // in ClientAccess.accept, so the icons cannot go stale while the counts stay the same.
        if (counts != builtFrom) {
            List<BspCore.BoardEntry> out = new ArrayList<>(counts.size());
            for (ClientAccess.Count c : counts) {
                int i = ClientAccess.tokenFor(AccessGrant.Kind.SERVER, c.server()); // 0 = no token = empty icon
                // Token indices start at 1, so index i uses ACCESS_TOKENS[i - 1], and 0 maps to
                // the empty stack.
                ItemStack icon = i == 0 ? ItemStack.f_41583_ : new ItemStack(ModItems.ACCESS_TOKENS[i - 1].get());
                out.add(new BspCore.BoardEntry(
                        Component.m_237113_(c.server()),
                        Component.m_237110_("screen.bsp_teleport.board.line", c.home(), c.full(), c.rent()),
                        icon));
            }
            lines = List.copyOf(out);
            builtFrom = counts;
        }
        return lines;
    }

    /** Lines are rebuilt only when {@link ClientAccess} swaps in a new counts list. */
    private static List<ClientAccess.Count> builtFrom = List.of();

    private static List<BspCore.BoardEntry> lines = List.of();
}
