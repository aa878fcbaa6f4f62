// Stand-in for Minecraft's BlockPlaceContext: a block goes into the clicked spot if replaceable, else against the face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.getItemInHand(), context.hit);
        BlockPos clicked = hit.m_82425_();
        this.pos = m_43725_().m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(hit.getDirection());
    }

    /** Where the block goes. */
    @Override
    public BlockPos m_8083_() {
        return pos;
    }

    public boolean canPlace() {
        return m_43725_().m_8055_(pos).m_247087_();
    }
}
