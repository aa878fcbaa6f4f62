package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.shop.AccessShops;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The shop's shell: a two-wide, two-tall block. The lower part that is not a
 * wing is the controller and carries the block entity; the other three parts
 * forward right-clicks to it.
 */
public class AccessShopBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    /** False = the controller's column; true = the column beside it. */
    public static final BooleanProperty WING = BooleanProperty.m_61465_("wing");

    public AccessShopBlock() {
        // Hardness -1 means the shell cannot be mined normally. With no loot table no part drops
        // itself, and PushReaction.BLOCK stops pistons from moving any single part. Every state
        // gives light level 7.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_222994_()
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(state -> 7));
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(WING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HALF, WING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The lower, non-wing part that carries the block entity. */
    public static boolean isController(BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER && !state.m_61143_(WING);
    }

    public static BlockPos controller(BlockState state, BlockPos pos) {
        // The wing sits clockwise of FACING, so a wing part steps back counter-clockwise. Facing
        // north, a wing at x=6 resolves to the controller at x=5. An upper part first drops one
        // block.
        BlockPos base = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        return state.m_61143_(WING) ? base.m_121945_(state.m_61143_(FACING).m_122428_()) : base;
    }

    /** Controller, the part above it, then the wing and the part above the wing. */
    public static List<BlockPos> parts(BlockPos controller, Direction facing) {
        // The wing is one block clockwise of the facing: facing north, it is one block east.
        BlockPos wing = controller.m_121945_(facing.m_122427_());
        return List.of(controller, controller.m_7494_(), wing, wing.m_7494_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return isController(state) ? new AccessShopBlockEntity(pos, state) : null;
    }

    /**
     * The controller faces the player. Placement is refused when the whole
     * footprint has no room.
     */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The opposite of the player's horizontal direction, so the front faces the player: a
        // player looking north gives FACING south.
        Direction facing = ctx.m_8125_().m_122424_();
        return roomFor(ctx.m_43725_(), ctx.m_8083_(), facing)
                ? m_49966_().m_61124_(FACING, facing)
                : null;
    }

    /** Every part must be below the build limit, and all but the controller's spot replaceable. */
    public static boolean roomFor(Level level, BlockPos controller, Direction facing) {
        // The controller's own spot is skipped because this placement already occupies it. The
        // upper row must stay below the max build height, so the controller can be at most two
        // below it.
        for (BlockPos part : parts(controller, facing)) {
            if (part.m_123342_() >= level.m_151558_()
                    || !(part.equals(controller) || level.m_8055_(part).m_247087_())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // placeParts reads the controller's state back from the level, so it must run after the
        // controller is set.
        placeParts(level, pos, state.m_61143_(FACING));
        if (level instanceof ServerLevel server && level.m_7702_(pos) instanceof AccessShopBlockEntity shop) {
            AccessShops.remember(server, pos, shop);
        }
    }

    /**
     * Places the upper, wing and upper wing parts next to the controller,
     * copying the controller's state.
     */
    public static void placeParts(Level level, BlockPos controller, Direction facing) {
        // Copying the controller's state keeps FACING equal on all four parts, which m_7417_
        // requires of every partner.
        BlockState base = level.m_8055_(controller);
        List<BlockPos> parts = parts(controller, facing);
        level.m_7731_(parts.get(1), base.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        level.m_7731_(parts.get(2), base.m_61124_(WING, true), 3);
        level.m_7731_(parts.get(3), base.m_61124_(HALF, DoubleBlockHalf.UPPER).m_61124_(WING, true), 3);
    }

    /** A part turns to air when its partner above/below or across is no longer a matching part. */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        boolean wing = state.m_61143_(WING);
        Direction facing = state.m_61143_(FACING);
        Direction vertical = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? Direction.DOWN : Direction.UP;
        // A non-wing part checks toward its wing (clockwise), and a wing checks back
        // (counter-clockwise). Changes in any other direction fall through unchecked.
        Direction side = wing ? facing.m_122428_() : facing.m_122427_();
        if (dir == vertical || dir == side) {
            boolean ok = neighbour.m_60713_(this)
                    && neighbour.m_61143_(FACING) == facing
                    && (dir == vertical
                    ? neighbour.m_61143_(HALF) != state.m_61143_(HALF) && neighbour.m_61143_(WING) == wing
                    // The partner across swaps wing-ness and keeps the height.
                    : neighbour.m_61143_(WING) != wing && neighbour.m_61143_(HALF) == state.m_61143_(HALF));
            if (!ok) {
                // Becoming air updates this part's own neighbours, so losing one part removes the
                // other three in a chain.
                return Blocks.f_50016_.m_49966_();
            }
        }
        return super.m_7417_(state, dir, neighbour, level, pos, neighbourPos);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Returning false cancels the break and the block stays.
        if (!PortalBlocks.mayBreak(player)) {
            return false;
        }
        // Break the whole shop as a unit; the other parts go without drops.
        BlockPos ctrl = controller(state, pos);
        for (BlockPos part : parts(ctrl, state.m_61143_(FACING))) {
            // The broken position is left to super. The type check keeps unrelated blocks in the
            // footprint from being cleared.
            if (!part.equals(pos) && level.m_8055_(part).m_60734_() instanceof AccessShopBlock) {
                level.m_7731_(part, Blocks.f_50016_.m_49966_(), 35);
            }
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only the controller is registered with the shops.
        if (!newState.m_60713_(this) && isController(state) && level instanceof ServerLevel server) {
            AccessShops.forget(server, pos);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    /** Every part forwards here — open the shop from anywhere on its footprint. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            AccessShops.use(serverPlayer, controller(state, pos));
        }
        // Success on the client, consume on the server, whichever part was clicked.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
