// Stand-in for Minecraft's DamageSources: the damage sources the code asks for.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource generic = new DamageSource();

    public DamageSource m_269264_() {
        return generic;
    }
}
