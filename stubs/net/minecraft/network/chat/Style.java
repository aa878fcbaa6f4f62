// Stand-in for Minecraft's Style: a component's colour, click and hover events.
package net.minecraft.network.chat;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

/**
 * Holds only a colour, a click event and a hover event, each change making a new Style;
 * Minecraft's also keeps bold, italic and other flags, insertion and font.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null);

    @Nullable final ChatFormatting color;
    @Nullable final ClickEvent click;
    @Nullable final HoverEvent hover;

    private Style(@Nullable ChatFormatting color, @Nullable ClickEvent click, @Nullable HoverEvent hover) {
        this.color = color;
        this.click = click;
        this.hover = hover;
    }

    public Style m_131140_(ChatFormatting color) {
        return new Style(color, click, hover);
    }

    public Style m_131142_(@Nullable ClickEvent click) {
        return new Style(color, click, hover);
    }

    public Style m_131144_(@Nullable HoverEvent hover) {
        return new Style(color, click, hover);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.color == color && Objects.equals(s.click, click) && Objects.equals(s.hover, hover);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, click, hover);
    }
}
