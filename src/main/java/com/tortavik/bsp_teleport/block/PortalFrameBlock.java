/*
 * Defines the portal frame block, which a player can break only when PortalBlocks.mayBreak allows
 * it. On a server level, m_6807_ and m_6810_ both pass the position to Portals.changed whenever a
 * frame block appears at or leaves a position.
 */
package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.portal.Portals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * A portal frame block. Placing or removing one notifies {@link Portals} so
 * the portals around it are re-checked.
 */
public class PortalFrameBlock extends Block {
    public PortalFrameBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283811_)
                .m_60913_(-1.0f, 3.6E6f) // unbreakable by mining
                .m_222994_()
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK));
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // The && short-circuits, so a refused player gets false and the superclass never runs.
        return PortalBlocks.mayBreak(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        // The superclass runs first, so Portals.changed is only called after it has finished.
        super.m_6807_(state, level, pos, oldState, moving);
        // Only a change of block counts: if the old state was already this block, nothing is
        // reported. Client levels never report.
        if (!state.m_60713_(oldState.m_60734_()) && level instanceof ServerLevel sl) {
            Portals.changed(sl, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.m_6810_(state, level, pos, newState, moving);
        // Mirrors m_6807_: when the new state is a different block, the frame has gone, and
        // Portals.changed is told after the superclass has run.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel sl) {
            Portals.changed(sl, pos);
        }
    }
}
