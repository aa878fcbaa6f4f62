// Stand-in for Minecraft's WorldBorder: the square players stay inside, at its default centre and size.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Centre and size are fixed here; Minecraft's border can move and change size.
 */
public class WorldBorder {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = 5.9999968E7;

    public double m_61959_() {
        return size;
    }

    public double m_61955_() {
        return centerX - size / 2.0;
    }

    public double m_61956_() {
        return centerZ - size / 2.0;
    }

    public double m_61957_() {
        return centerX + size / 2.0;
    }

    public double m_61958_() {
        return centerZ + size / 2.0;
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }
}
