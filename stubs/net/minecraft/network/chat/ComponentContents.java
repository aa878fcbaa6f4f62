// Stand-in for Minecraft's ComponentContents: the own text of a component (literal or translatable).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** This part's text in English, without siblings. */
    String render();
}
