// Stand-in for Minecraft's ItemEntity: a stack lying in a level.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        // The item starts without motion, unlike Minecraft's constructor, which gives it a small
        // random push.
        super(level, UUID.randomUUID());
        this.stack = stack;
        m_6034_(x, y, z);
    }

    @Override
    public Component m_7755_() {
        return stack.m_41786_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return new EntityDimensions(0.25F, 0.25F);
    }
}
