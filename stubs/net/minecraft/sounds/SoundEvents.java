// Stand-in for Minecraft's SoundEvents: the game's sounds that the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_12055_ = register("block.iron_door.close");
    public static final SoundEvent f_12311_ = register("block.piston.contract");
    public static final SoundEvent f_12312_ = register("block.piston.extend");
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    public static final SoundEvent f_12286_ = register("block.portal.ambient");

    private static SoundEvent register(String name) {
        // The event is built but not registered, unlike Minecraft, which adds it to the sound
        // registry.
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }
}
