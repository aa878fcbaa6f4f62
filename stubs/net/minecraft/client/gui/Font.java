// Stand-in for Minecraft's Font: every character is 6 px wide; lines wrap at spaces; drawing draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public int m_92895_(@Nullable String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** The text in lines no wider than maxWidth, broken at spaces, and inside a word that is too long alone. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        // Lengths count characters at 6 px each, not measured glyph widths as in Minecraft, and
        // each line drops the text's styles, which Minecraft's lines keep.
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / 6);
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (joined.length() <= perLine) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) add(lines, line);
                for (line = word; line.length() > perLine; line = line.substring(perLine)) {
                    add(lines, line.substring(0, perLine));
                }
            }
            add(lines, line);
        }
        return lines;
    }

    private static void add(List<FormattedCharSequence> lines, String line) {
        lines.add(() -> line);
    }

    /**
     * Ignores colour, shadow, matrix, buffers, mode and light, which Minecraft uses to draw.
     */
    public int m_272077_(Component text, float x, float y, int colour, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int packedLight) {
        return (int) x + m_92852_(text);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int colour, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int packedLight) {
        return (int) x + m_92724_(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
