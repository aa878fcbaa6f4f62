// Stand-in for Minecraft's EditBox: a one-line text field with a cursor and selection, a length limit, a filter and
// a responder; it takes typing and editing keys while visible and focused, and draws its text, hint or suggestion.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private boolean bordered = true;
    private int textColour = 0xE0E0E0;
    private Predicate<String> filter = s -> true;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Component hint;
    @Nullable
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changed(value.substring(0, maxLength));
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
        m_94201_();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94202_(int colour) {
        this.textColour = colour;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94167_(@Nullable String suggestion) {
        this.suggestion = suggestion;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean m_94213_() {
        return f_93624_;
    }

    public void m_94201_() {
        cursor = highlight = value.length();
    }

    public void m_94208_(int position) {
        highlight = Math.max(0, Math.min(value.length(), position));
    }

    private void changed(String text) {
        value = text;
        cursor = Math.min(cursor, value.length());
        highlight = Math.min(highlight, value.length());
        if (responder != null) responder.accept(value);
    }

    /** Puts text in place of the selection, as far as the length limit lets it, if the filter takes the result. */
    private void insert(String text) {
        int from = Math.min(cursor, highlight);
        int to = Math.max(cursor, highlight);
        int room = maxLength - value.length() + (to - from);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        String next = value.substring(0, from) + text + value.substring(to);
        if (!filter.test(next)) return;
        changed(next);
        cursor = highlight = from + text.length();
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_();
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        int at = cursor;
        switch (key) {
            case 259, 261 -> { // backspace, delete: the selection, or the character before or after the cursor
                if (cursor == highlight) highlight = key == 259 ? Math.max(0, cursor - 1) : Math.min(value.length(), cursor + 1);
                insert("");
                return true;
            }
            case 262 -> at = Math.min(value.length(), cursor + 1); // right
            case 263 -> at = Math.max(0, cursor - 1); // left
            case 268 -> at = 0; // home
            case 269 -> at = value.length(); // end
            case 65 -> { // ctrl+A selects everything
                if ((modifiers & 2) == 0) return false;
                m_94201_();
                m_94208_(0);
                return true;
            }
            default -> {
                return false;
            }
        }
        cursor = at;
        if (!shift) highlight = at;
        return true;
    }

    private int textX() {
        return bordered ? x + 4 : x;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    protected void onClick(double mouseX, double mouseY) {
        // Each character counts as 6 pixels here, unlike Minecraft, which measures the text with
        // the font from its scroll offset.
        cursor = highlight = Math.max(0, Math.min(value.length(), (int) Math.round((mouseX - textX()) / 6)));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        }
        int ty = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !m_93696_()) {
            g.m_280056_(font, hint.getString(), textX(), ty, 0xFF707070, true);
            return;
        }
        int end = g.m_280056_(font, value, textX(), ty, textColour, true);
        if (suggestion != null && cursor == value.length()) g.m_280056_(font, suggestion, end, ty, 0xFF808080, true);
        if (m_93696_()) g.m_280056_(font, "_", textX() + font.m_92895_(value.substring(0, cursor)), ty, textColour, true);
    }
}
