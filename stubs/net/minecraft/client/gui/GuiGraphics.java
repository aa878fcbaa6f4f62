// Stand-in for Minecraft's GuiGraphics: draws nothing, but records each fill, string and item a frame draws, at the
// screen position its pose puts it, so that the host can print the frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    /** One thing drawn: "fill", "text" or "item", its box on the screen, its colour, and its text or item id. */
    public record Drawn(String kind, int x0, int y0, int x1, int y1, int colour, String text) {
        @Override
        public String toString() {
            return kind + " " + x0 + "," + y0 + " " + x1 + "," + y1 + " " + String.format("%08x", colour)
                    + (text.isEmpty() ? "" : " " + text);
        }
    }

    private final PoseStack pose = new PoseStack();
    public final List<Drawn> drawn = new ArrayList<>();

    public PoseStack m_280168_() {
        return pose;
    }

    private void record(String kind, float x0, float y0, float x1, float y1, int colour, String text) {
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x0, y0, 0));
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x1, y1, 0));
        drawn.add(new Drawn(kind, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), colour, text));
    }

    public void m_280509_(int x0, int y0, int x1, int y1, int colour) {
        record("fill", x0, y0, x1, y1, colour, "");
    }

    public int m_280056_(Font font, @Nullable String text, int x, int y, int colour, boolean shadow) {
        if (text == null) return 0;
        int end = x + font.m_92895_(text);
        if (!text.isEmpty()) record("text", x, y, end, y + 8, colour, text);
        return shadow ? end + 1 : end;
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.text(), x, y, colour, shadow);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) record("item", x, y, x + 16, y + 16, 0, String.valueOf(stack.m_41720_()));
    }
}
