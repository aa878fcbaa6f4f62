package com.tortavik.bsp_teleport.item;

import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.client.ClientAccess;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A transferable access ticket. Each token is a specific slot ({@code index});
 * its target name + rent hours come from the synced token assignment, its tier
 * and remaining hours from the stack's NBT. Using it hands the stack to
 * {@code AccessService}.
 */
public class AccessTokenItem extends Item {
    private static final String TIER = "Tier";
    private static final String HOURS = "Hours";
    /**
     * Slot number fixed per registered item. The tooltip looks up the synced assignment by this
     * index, so each slot needs its own item instance.
     */
    private final int index;

    public AccessTokenItem(int index) {
        super(new Item.Properties().m_41497_(Rarity.RARE));
        this.index = index;
    }

    public int index() {
        return index;
    }

    /** A ticket whose tier + remaining hours are stored in the stack. */
    public ItemStack stack(AccessGrant.Tier tier, int hours) {
        // Tier is stored by enum name and read back by comparing with FULL's name, so renaming
        // FULL would make existing full tickets read as rent.
        ItemStack stack = new ItemStack(this);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TIER, tier.name());
        tag.m_128405_(HOURS, hours);
        return stack;
    }

    /** Tier bound to this stack (defaults to rent when blank/untagged). */
    public static AccessGrant.Tier tierOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Anything other than the exact FULL name reads as RENT, including a missing tag or text
        // in another case.
        return tag != null && AccessGrant.Tier.FULL.name().equals(tag.m_128461_(TIER))
                ? AccessGrant.Tier.FULL : AccessGrant.Tier.RENT;
    }

    /** Remaining hours bound to this stack (0 when untagged). */
    public static int hoursOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(HOURS);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server-side player hands the stack to AccessService. On the client the stack is
        // just returned.
        if (player instanceof ServerPlayer sp) {
            AccessService.useToken(sp, stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // Client-side lookup. It is null until an assignment for this index has been synced, and
        // then the "none" line is shown instead.
        TokenAssignment token = ClientAccess.token(index);
        if (token == null) {
            lines.add(Component.m_237115_("message.bsp_teleport.access.tooltip_none").m_130940_(ChatFormatting.GRAY));
            return;
        }
        lines.add(Component.m_237113_(token.target()).m_130940_(ChatFormatting.LIGHT_PURPLE));
        if (tierOf(stack) == AccessGrant.Tier.FULL) {
            lines.add(Component.m_237115_("message.bsp_teleport.access.tooltip_full").m_130940_(ChatFormatting.GOLD));
        } else {
            // Tagged tickets carry their own remaining hours; untagged ones fall back to the assignment.
            int hours = hoursOf(stack) > 0 ? hoursOf(stack) : token.rentHours();
            // A tagged ticket with zero or negative hours also shows the assignment's hours,
            // because only values above 0 count as its own.
            lines.add(Component.m_237110_("message.bsp_teleport.access.tooltip_rent", hours).m_130940_(ChatFormatting.GOLD));
        }
        lines.add(Component.m_237115_("message.bsp_teleport.access.tooltip_use").m_130940_(ChatFormatting.GRAY));
    }
}
