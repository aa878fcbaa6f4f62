// Stand-in for BSP-Core's config: the settings this mod reads, held in memory (set them with set()).
package com.tortavik.bsp_core;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class BSPConfig {

    public static final ForgeConfigSpec SPEC;
    /** Names of the admins; when empty, op level 2 makes an admin. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ADMINS;
    public static final ForgeConfigSpec.IntValue BANK_PIECES_PER_COPPER;
    public static final ForgeConfigSpec.IntValue STEAL_INVINCIBILITY_SECONDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        ADMINS = b.defineListAllowEmpty("admins", List.of(), o -> o instanceof String);
        BANK_PIECES_PER_COPPER = b.defineInRange("bankPiecesPerCopper", 1000, 1, Integer.MAX_VALUE);
        STEAL_INVINCIBILITY_SECONDS = b.defineInRange("stealInvincibilitySeconds", 0, 0, 3600);
        SPEC = b.build();
        SPEC.setConfig(CommentedConfig.inMemory());
    }

    private BSPConfig() {
    }

    /** The value, or {@code fallback} when the config cannot be read. */
    public static <T> T getOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        try {
            return value.get();
        } catch (IllegalStateException e) {
            return fallback;
        }
    }
}
