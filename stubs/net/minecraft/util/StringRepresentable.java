// Stand-in for Minecraft's StringRepresentable: a value with a lower-case serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
