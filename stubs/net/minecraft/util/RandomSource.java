// Stand-in for Minecraft's RandomSource: a random number source.
package net.minecraft.util;

public interface RandomSource {
    int m_188503_(int bound);

    float m_188501_();

    double m_188500_();
}
