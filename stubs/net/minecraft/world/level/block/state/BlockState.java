// Stand-in for Minecraft's BlockState: a block as placed in a level.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    /** Every block here is solid ground but air. */
    public boolean m_280296_() {
        return !m_60795_();
    }

    public boolean m_247087_() {
        return m_60795_();
    }

    public FluidState m_60819_() {
        return FluidState.EMPTY;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
