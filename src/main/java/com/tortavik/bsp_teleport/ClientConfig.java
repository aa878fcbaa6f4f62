package com.tortavik.bsp_teleport;

import java.util.Arrays;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-only settings, kept on each player's machine.
 */
public final class ClientConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue SCREEN_SCALE;
    public static final ForgeConfigSpec.ConfigValue<String> ACCESS_HUD;
    private static final String[] HUDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("ui");
        SCREEN_SCALE = b
            .comment("How much bigger the band and admin screens are drawn than vanilla's GUI scale."
                + " 1 is vanilla size; 1.5 is half again as big.",
                "The screens shrink by themselves when the window is too small for this.")
            .defineInRange("screenScale", 1.5, 0.5, 4.0);
        ACCESS_HUD = b
            .comment("How the access icons are drawn above the hotbar: row, strip or column (D89).")
            .define("accessHud", "row");
        b.pop();
        SPEC = b.build();
        HUDS = new String[]{"row", "strip", "column"};
    }

    private ClientConfig() {}

    /** The configured access HUD layout, or "row" when the value is not a known one. */
    public static String accessHud() {
        // Matching ignores case and returns the HUDS entry, so "ROW" comes back as "row". An
        // unreadable or unknown value gives "row".
        String value = TeleportConfig.getOr(ACCESS_HUD, "row");
        for (String hud : HUDS) {
            if (hud.equalsIgnoreCase(value)) {
                return hud;
            }
        }
        return "row";
    }

    /** Switches to the next access HUD layout and saves it; returns the new layout. */
    public static String cycleAccessHud() {
        String current = accessHud();
        // current always comes from HUDS, so indexOf is never -1. The order wraps: row, strip,
        // column, then row again.
        String next = HUDS[(Arrays.asList(HUDS).indexOf(current) + 1) % HUDS.length];
        // A failing set or save is swallowed and next is still returned, so the layout shown may
        // not be the one stored.
        try {
            ACCESS_HUD.set(next);
            SPEC.save();
        } catch (RuntimeException e) {
            // Saving is best effort; the new layout is still returned.
        }
        return next;
    }

    /** The scale the screens are drawn at. */
    public static float screenScale(int width, int height, int panelW, int panelH) {
        // Example: a 250x200 window with a 200x150 panel gives fit = min(242/202, 192/152) =
        // 1.198, so a wanted 1.5 becomes 1.198. The 0.5 floor beats fit, so a very small window
        // can still be overflowed.
        double wanted = TeleportConfig.getOr(SCREEN_SCALE, 1.5);
        // Shrink to fit the window, but never below 0.5.
        double fit = Math.min(
            (width - 8.0) / (panelW + 2),
            (height - 8.0) / (panelH + 2));
        return (float) Math.max(0.5, Math.min(wanted, fit));
    }
}
