// Stand-in for Minecraft's Inventory: a player's 36 slots, the selected hotbar slot and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;

    public ItemStack getSelected() {
        return f_35974_.get(f_35977_);
    }

    /**
     * Fills stacks of the same item first, then empty slots. What fits is taken out of {@code stack};
     * returns true when all of it fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (ItemStack slot : f_35974_) {
            if (!slot.m_41619_() && ItemStack.isSameItemSameTags(slot, stack)) {
                int moved = Math.min(stack.m_41613_(), slot.getMaxStackSize() - slot.m_41613_());
                if (moved <= 0) continue;
                slot.setCount(slot.m_41613_() + moved);
                stack.m_41774_(moved);
                if (stack.m_41619_()) return true;
            }
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.getMaxStackSize());
                f_35974_.set(i, stack.m_255036_(moved));
                stack.m_41774_(moved);
                if (stack.m_41619_()) return true;
            }
        }
        return false;
    }

    public int m_18947_(Item item) {
        int count = 0;
        for (List<ItemStack> part : List.of(f_35974_, f_35976_))
            for (ItemStack stack : part)
                if (stack.m_150930_(item)) count += stack.m_41613_();
        return count;
    }
}
