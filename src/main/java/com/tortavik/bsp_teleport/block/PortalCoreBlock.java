/*
 * A single-block portal core that faces the placing player, follows structure rotation and
 * mirroring, and carries a PortalCoreBlockEntity. Its lifecycle hooks keep Portals in step:
 * placing the block as a new kind and removing it both call Portals.changed, and on removal
 * coreRemoved runs first, while the block entity can still be found. Neighbour updates pass the
 * redstone signal to the entity, and Portals.doorsChanged runs only when setPowered returns true.
 * A server-side right-click opens the portal screen for players that PortalScreenService allows,
 * and otherwise the core describes itself to the player.
 */
package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.portal.PortalScreenService;
import com.tortavik.bsp_teleport.portal.Portals;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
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

public class PortalCoreBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public PortalCoreBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283811_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_222994_()
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK));
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The front faces the placer: a player looking north places a core facing south.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // For example, CLOCKWISE_90 turns a NORTH-facing core to EAST.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation relative to the current facing, and the state is
        // then rotated through m_6843_.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PortalCoreBlockEntity(pos, state);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // The && short-circuits, so when mayBreak refuses, super is never called and the block
        // stays.
        return PortalBlocks.mayBreak(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Only a change of block kind counts; a state change within this block, such as a new
        // FACING, does not notify Portals.
        if (!state.m_60713_(oldState.m_60734_()) && level instanceof ServerLevel server) {
            Portals.changed(server, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The block entity must be looked up before super.m_6810_, which removes it when the block
        // kind changes; Portals.changed then runs after the removal.
        boolean changedKind = !state.m_60713_(newState.m_60734_());
        if (changedKind && level instanceof ServerLevel server) {
            if (level.m_7702_(pos) instanceof PortalCoreBlockEntity core) {
                Portals.coreRemoved(server, core);
            }
            super.m_6810_(state, level, pos, newState, moving);
            Portals.changed(server, pos);
            return;
        }
        // State-only changes within this block, such as a rotation, keep the block entity and skip
        // the Portals calls.
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block fromBlock,
                       BlockPos fromPos, boolean moving) {
        super.m_6861_(state, level, pos, fromBlock, fromPos, moving);
        if (level instanceof ServerLevel server
                && level.m_7702_(pos) instanceof PortalCoreBlockEntity core
                && core.setPowered(level.m_276867_(pos))) {
            Portals.doorsChanged(core);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                    InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof PortalCoreBlockEntity core) {
            if (PortalScreenService.mayOpen(serverPlayer)) {
                PortalScreenService.open(serverPlayer, core);
            } else {
                core.describe(serverPlayer, false);
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server, so the click is handled on both
        // sides.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
