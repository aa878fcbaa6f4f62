/*
 * Describes an immutable warp destination (position, cost, restricted and portal flags, icon,
 * rules text and a pieces flag) and converts it to and from one NBT compound. The shorter
 * constructors fill absent fields with defaults, and each with method builds a new record copying
 * every other field, since records cannot change in place. Save and load share one flat compound
 * with Position, so the two must agree on keys.
 */
package com.tortavik.bsp_teleport.data;

import net.minecraft.nbt.CompoundTag;

/** A named warp destination. */
public record Warp(String name, Position position, int cost, boolean restricted, String icon, boolean portal,
                   String rules, boolean pieces) {

    /** Convenience constructors (defaults: no icon, not a portal, no rules, pays pieces). */
    public Warp(String name, Position position, int cost, boolean restricted) { this(name, position, cost, restricted, "", false, "", true); }
    /**
     * Portal stays false, rules empty and pieces true; only the icon differs from the
     * four-argument form.
     */
    public Warp(String name, Position position, int cost, boolean restricted, String icon) { this(name, position, cost, restricted, icon, false, "", true); }
    public Warp(String name, Position position, int cost, boolean restricted, String icon, boolean portal, String rules) {
        this(name, position, cost, restricted, icon, portal, rules, true);
    }
    public Warp(String name, Position position, int cost, boolean restricted, String icon, boolean portal) {
        this(name, position, cost, restricted, icon, portal, "", true);
    }

    public Warp withPosition(Position position) { return new Warp(name, position, cost, restricted, icon, portal, rules, pieces); }

    /**
     * Keeps the current pieces flag; the two-argument form sets it as well.
     */
    public Warp withCost(int cost) { return new Warp(name, position, cost, restricted, icon, portal, rules, pieces); }

    public Warp withCost(int cost, boolean pieces) { return new Warp(name, position, cost, restricted, icon, portal, rules, pieces); }

    public Warp withRestricted(boolean restricted) { return new Warp(name, position, cost, restricted, icon, portal, rules, pieces); }

    public Warp withIcon(String icon) { return new Warp(name, position, cost, restricted, icon, portal, rules, pieces); }

    /** Toggle whether this warp is shown as a portal. */
    public Warp withPortal(boolean portal) { return new Warp(name, position, cost, restricted, icon, portal, rules, pieces); }

    /** Set the freetext rules blurb. */
    public Warp withRules(String rules) { return new Warp(name, position, cost, restricted, icon, portal, rules, pieces); }

    public net.minecraft.nbt.CompoundTag save() {
        // Position writes its fields first and the warp fields are added to that same compound, so
        // Position's keys share space with Name, Cost and the rest.
        net.minecraft.nbt.CompoundTag tag = position.save();
        tag.m_128359_("Name", name);
        tag.m_128405_("Cost", cost);
        tag.m_128379_("Restricted", restricted);
        tag.m_128359_("Icon", icon);
        tag.m_128379_("Portal", portal);
        tag.m_128359_("Rules", rules);
        tag.m_128379_("CostPieces", pieces);
        return tag;
    }

    public static Warp load(net.minecraft.nbt.CompoundTag tag) {
        // Position.load reads from the same flat compound that save wrote, so its keys must not
        // clash with the warp's own.
        return new Warp(
                tag.m_128461_("Name"),
                Position.load(tag),
                tag.m_128451_("Cost"),
                tag.m_128471_("Restricted"),
                tag.m_128461_("Icon"),
                tag.m_128471_("Portal"),
                tag.m_128461_("Rules"),
                tag.m_128471_("CostPieces")
        );
    }
}
