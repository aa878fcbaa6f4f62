package com.tortavik.bsp_teleport.item;

import com.tortavik.bsp_teleport.band.BandService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Teleport Band. Using it opens the band, as the band key does. */
public class BandItem extends Item {

    public BandItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The server sends the band's data, and the client opens the screen when it arrives.
        if (player instanceof ServerPlayer sp) {
            BandService.open(sp);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
