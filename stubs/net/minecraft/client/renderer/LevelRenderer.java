// Stand-in for Minecraft's LevelRenderer: only the light lookup; the stand-in levels have no light, so all is full bright.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    /** Block light and sky light 15, packed as the renderers take them. */
    public static int m_109541_(Level level, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }
}
