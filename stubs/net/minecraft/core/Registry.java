// Stand-in for Minecraft's Registry: only the type, for registry keys; nothing here holds entries.
package net.minecraft.core;

public interface Registry<T> {
}
