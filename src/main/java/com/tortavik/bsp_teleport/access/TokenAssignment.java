package com.tortavik.bsp_teleport.access;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * A numbered token bound to an access kind and target, with its rent hours,
 * a hint and what it sells for.
 */
public record TokenAssignment(int token, AccessGrant.Kind kind, String target, int rentHours,
                              String hint, TokenPrice price) {

    /** Number of tokens; tokens 1..COUNT have a roman numeral. */
    public static final int COUNT = 20;
    /**
     * Must hold exactly COUNT entries, because roman() indexes it for every token from 1 to COUNT.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII",
            "IX", "X", "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX"};

    /**
     * Token 4 gives "IV". Zero, negatives and 21 upward give plain digits, such as "21".
     */
    public static String roman(int token) {
        return token >= 1 && token <= COUNT ? ROMAN[token - 1] : String.valueOf(token);
    }

    /** Lower-case kind followed by the target. */
    public String describe() {
        // Locale.ROOT keeps lower-casing independent of the default locale.
        return kind.name().toLowerCase(Locale.ROOT) + " " + target;
    }

    public TokenAssignment withHours(int newHours) {
        return new TokenAssignment(token, kind, target, newHours, hint, price);
    }

    public TokenAssignment withHint(String newHint) {
        return new TokenAssignment(token, kind, target, rentHours, newHint, price);
    }

    public TokenAssignment withPrice(TokenPrice newPrice) {
        return new TokenAssignment(token, kind, target, rentHours, hint, newPrice);
    }

    /**
     * Kind is stored by name, so renaming a constant stops load from reading saved tags.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Token", token);
        tag.m_128359_("Kind", kind.name());
        tag.m_128359_("Target", target);
        tag.m_128405_("RentHours", rentHours);
        tag.m_128359_("Hint", hint);
        tag.m_128359_("Prices", price.encode());
        return tag;
    }

    public static TokenAssignment load(CompoundTag tag) {
        // Kind.valueOf throws IllegalArgumentException for a name that matches no constant. A tag
        // without "Prices" reads as "", which decodes to NONE.
        return new TokenAssignment(tag.m_128451_("Token"),
                AccessGrant.Kind.valueOf(tag.m_128461_("Kind")),
                tag.m_128461_("Target"), tag.m_128451_("RentHours"), tag.m_128461_("Hint"),
                TokenPrice.decode(tag.m_128461_("Prices")));
    }
}
