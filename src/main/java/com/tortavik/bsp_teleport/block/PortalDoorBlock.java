/*
 * Defines a portal door block whose state carries an axis and a part. The default state is axis X
 * and part BODY. The part enum turns its constants into lower-case value names. A player can break
 * it only when PortalBlocks.mayBreak allows it.
 */
package com.tortavik.bsp_teleport.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * A door block of a portal, oriented along a horizontal axis and split into
 * parts that blockstates pick models by.
 */
public class PortalDoorBlock extends Block {

    /**
     * Which piece of the door a block is. The constant names become the property's value strings,
     * so renaming a constant changes the name that state files must match.
     */
    public enum Part implements StringRepresentable {
        BODY,
        EDGE_LEFT,
        EDGE_RIGHT,
        HIDDEN;

        @Override
        public String m_7912_() {
            // Locale.ROOT keeps the lower-casing independent of the default locale, so EDGE_LEFT
            // always becomes edge_left.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    /**
     * The property takes the four Part constants as its values, each named by m_7912_.
     */
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    public PortalDoorBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283811_)
                .m_60913_(-1.0f, 3.6E6f) // unbreakable by mining, like the frame
                .m_222994_()
                .m_60955_()
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK));
        // Both values must belong to properties added in m_7926_. That method runs while the
        // superclass constructor builds the definition, before this line reads its base state.
        m_49959_(f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X).m_61124_(PART, Part.BODY));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property set in the constructor's default state must be added here, or setting it there
        // fails.
        builder.m_61104_(AXIS, PART);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // The && short-circuits, so when mayBreak refuses, the superclass is never called and
        // false is returned.
        return PortalBlocks.mayBreak(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }
}
