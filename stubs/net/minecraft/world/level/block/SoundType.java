// Stand-in for Minecraft's SoundType: the set of sounds a block makes; nobody hears them here.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType f_56743_ = new SoundType();
    public static final SoundType f_56744_ = new SoundType();

    private SoundType() {
    }
}
