// Stand-in for Minecraft's BlockStateProperties: the game's shared block-state properties that the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /**
     * Minecraft's axis also holds Y, and facing also up and down.
     */
    public static final EnumProperty<Direction.Axis> f_61364_ =
            new EnumProperty<>("axis", List.of(Direction.Axis.X, Direction.Axis.Z));
    public static final DirectionProperty f_61374_ =
            new DirectionProperty("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);

    private BlockStateProperties() {
    }
}
