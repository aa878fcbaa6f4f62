// Stand-in for Minecraft's DoubleBlockHalf: the upper or lower half of a block two tall.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER,
    LOWER;

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
