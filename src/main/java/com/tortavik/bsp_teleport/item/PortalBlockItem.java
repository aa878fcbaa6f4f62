package com.tortavik.bsp_teleport.item;

import com.tortavik.bsp_teleport.perm.Permissions;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The placeable portal item. Placing is gated to admins. {@link #m_40610_} is
 * where the block gets set, so we refuse there before the block is ever placed.
 */
public class PortalBlockItem extends BlockItem {
    public PortalBlockItem(Block block) {
        super(block, new Item.Properties().m_41497_(Rarity.EPIC));
    }

    @Override
    protected boolean m_40610_(BlockPlaceContext ctx, BlockState state) {
        // Only a ServerPlayer placer is checked. Client-side prediction and contexts without a
        // player fall through to the vanilla placement.
        if (ctx.m_43723_() instanceof ServerPlayer sp
                && !Permissions.isAdmin(sp)) {
            sp.m_5661_(Component.m_237115_("message.bsp_teleport.portal.admin_only")
                    .m_130940_(ChatFormatting.RED), true);
            // Resync the inventory so the client doesn't keep its predicted placement state.
            sp.f_36095_.m_150429_();
            // Returning false here means the block is never set, so there is nothing to undo.
            return false;
        }
        return super.m_40610_(ctx, state);
    }
}
