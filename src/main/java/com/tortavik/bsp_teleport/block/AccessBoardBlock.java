package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.network.BandPackets;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The access board: a wall display built from panels of this block.
 *
 * <p>A board is <b>any contiguous rectangle</b> of these panels on one wall (each one facing
 * the same way), up to {@link #MAX_W} across and {@link #MAX_H} tall. Admins right-click any
 * panel to open the board.
 */
public class AccessBoardBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public static final int MAX_W = 8;
    public static final int MAX_H = 6;

    /**
     * Each shape is a slab 3 pixels thick (units are 1/16 block) against the wall behind the
     * panel. A NORTH-facing panel fills z 13..16, the south side of its block.
     */
    private static final VoxelShape NORTH = Block.m_49796_(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SOUTH = Block.m_49796_(0, 0, 0, 16, 16, 3);
    private static final VoxelShape WEST = Block.m_49796_(13, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST = Block.m_49796_(0, 0, 0, 3, 16, 16);

    public AccessBoardBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(-1.0f, 3600000f)
                .m_222994_()
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_60953_(s -> 7)
                .m_278166_(PushReaction.BLOCK));
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal direction, so the panel's front faces the
        // player who placed it.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // NORTH arrives here through the default branch.
            default -> NORTH;
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new AccessBoardBlockEntity(pos, state);
    }

    /** Only admins may break a panel. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
                                       Player player, boolean willHarvest, FluidState fluid) {
        // mayBreak runs first. A non-admin gets the refusal message and super is never called, so
        // the panel stays in place.
        return PortalBlocks.mayBreak(player)
                && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    // ==== board geometry ====

    /** True if {@code pos} holds an access-board panel facing the same way as {@code facing}. */
    private static boolean panel(BlockGetter level, BlockPos pos, Direction facing) {
        BlockState s = level.m_8055_(pos);
        return s.m_60734_() instanceof AccessBoardBlock && s.m_61143_(FACING) == facing;
    }

    /** The direction in which a board facing {@code facing} extends to the right. */
    public static Direction right(Direction facing) {
        // Right is as seen by someone facing the panel. A board facing NORTH is viewed looking
        // south, so its right is WEST.
        return facing.m_122428_();
    }

    /** Bottom-left panel of the contiguous rectangle containing {@code pos}. */
    public static BlockPos origin(BlockGetter level, BlockPos pos, Direction facing) {
        Direction left = right(facing).m_122424_();
        BlockPos p = pos;
        // Walks left along the clicked row, then down the column it reached. The order matters:
        // for a cluster that is not a rectangle, the corner found depends on which row was
        // clicked. Each walk stops after at most MAX_W-1 or MAX_H-1 steps. A run longer than the
        // limit therefore yields a panel inside the run, not its true end.
        for (int i = 1; i < MAX_W && panel(level, p.m_121945_(left), facing); i++) p = p.m_121945_(left);
        for (int i = 1; i < MAX_H && panel(level, p.m_7495_(), facing); i++) p = p.m_7495_();
        return p;
    }

    /**
     * Size {@code {width, height}} of the rectangle whose bottom-left panel is {@code origin}: grown rightwards
     * then upwards, each step requiring every panel in the new row.
     */
    public static int[] size(BlockGetter level, BlockPos origin, Direction facing) {
        Direction right = right(facing);
        int w = 1;
        while (w < MAX_W && panel(level, origin.m_5484_(right, w), facing)) w++;
        int h = 1;
        // A row above counts only if all w panels in it are present. The first gap ends growth.
        // Example: a bottom row of 4 with 3 panels above it gives {4, 1}.
        grow:
        while (h < MAX_H) {
            for (int i = 0; i < w; i++) {
                if (!panel(level, origin.m_5484_(right, i).m_6630_(h), facing)) break grow;
            }
            h++;
        }
        return new int[] {w, h};
    }

    // ==== interaction ====

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only admins on the server open the board. Everyone else gets no effect.
        if (player instanceof ServerPlayer sp && PortalBlocks.isAdmin(sp)) {
            BandPackets.sendBoardOpen(sp, origin(level, pos, state.m_61143_(FACING)));
        }
        // The click is reported as handled on both sides and for every player, admin or not.
        return InteractionResult.m_19078_(level.f_46443_);
    }

}
