// Stand-in for Minecraft's UseOnContext: a player using what they hold on a block they look at.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    /** The facings by yaw in quarter turns from south, clockwise. */
    private static final Direction[] BY_YAW = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    private final Level level;
    @Nullable
    private final Player player;
    private final ItemStack stack;
    protected final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, player.m_21120_(hand), hit);
    }

    protected UseOnContext(Level level, @Nullable Player player, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.hit = hit;
    }

    public Level m_43725_() {
        return level;
    }

    @Nullable
    public Player m_43723_() {
        return player;
    }

    public ItemStack getItemInHand() {
        return stack;
    }

    /** The block that was clicked. */
    public BlockPos m_8083_() {
        return hit.m_82425_();
    }

    /** The way the player looks, to the nearest of north, south, east and west; north without a player. */
    public Direction m_8125_() {
        return player == null ? Direction.NORTH : BY_YAW[Math.floorMod((int) Math.floor(player.m_146908_() / 90.0 + 0.5), 4)];
    }
}
