// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text; here it only carries the text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
