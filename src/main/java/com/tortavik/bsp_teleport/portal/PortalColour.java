/*
 * Lists the selectable portal colours, each carrying a packed 0xRRGGBB tint, and converts them to
 * and from lower-case names or steps through them in declaration order.
 */
package com.tortavik.bsp_teleport.portal;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum PortalColour implements StringRepresentable {
    WHITE(0xF0F0F0),
    LIGHT_GRAY(0x9D9D97),
    GRAY(0x474F52),
    BLACK(0x1D1D21),
    RED(0xB02E26),
    ORANGE(0xF9801D),
    YELLOW(0xFED83D),
    LIME(0x80C71F),
    GREEN(0x5E7C16),
    CYAN(0x169C9C),
    LIGHT_BLUE(0x3AB3DA),
    BLUE(0x3C44AA),
    PURPLE(0x8932B8),
    MAGENTA(0xC74EBD),
    PINK(0xF38BAA),
    BROWN(0x835432),
    TURQUOISE(0x19D3B0),      // the default
    VIOLET(0xB58CFF),
    GOLD(0xFFD23A),
    ROSE(0xFF6B8A),
    MINT(0x8FE0A4),
    AMBER(0xFF9F1C),
    ICE(0xBFEFFF),
    EMBER(0xFF5A2A);

    public static final PortalColour DEFAULT = TURQUOISE;

    private final int tint;

    PortalColour(int tint) {
        this.tint = tint;
    }

    /** RGB tint. */
    public int tint() {
        return tint;
    }

    @Override
    public String m_7912_() {
        // Locale.ROOT keeps names such as light_gray the same whatever the default locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case, and a null or unknown name falls back to DEFAULT instead of failing.
     */
    public static PortalColour byName(String name) {
        for (PortalColour c : values()) {
            if (c.m_7912_().equalsIgnoreCase(name)) return c;
        }
        return DEFAULT;
    }

    public PortalColour next(int step) {
        PortalColour[] all = values();
        // floorMod wraps in both directions: WHITE.next(-1) gives -1 mod 24 = 23, which is EMBER.
        return all[Math.floorMod(ordinal() + step, all.length)];
    }
}
