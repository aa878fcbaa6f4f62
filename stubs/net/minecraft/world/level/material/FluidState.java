// Stand-in for Minecraft's FluidState: no fluids flow in the stand-in's levels, so every block's fluid is empty.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean m_76178_() {
        return this == EMPTY;
    }
}
