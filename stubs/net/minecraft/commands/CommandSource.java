// Stand-in for Minecraft's CommandSource: whoever a command's replies are sent to (a player's chat, the console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void m_213846_(Component message);
}
