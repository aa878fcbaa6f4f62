/*
 * Describes where a portal sends a player as a kind, a target string, an optional position and a
 * display label. The factories set which target each kind uses: a warp name, a server, a link id
 * or a portal row id. Each destination converts to a compound tag with save and load, and to a
 * tab-separated line with serialize and parse. The list helpers apply these per entry, and the two
 * readers drop entries whose kind comes back as NONE.
 */
package com.tortavik.bsp_teleport.portal;

import com.tortavik.bsp_teleport.data.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record PortalDestination(PortalDestination.Kind kind, String target, @Nullable Position position, String label) {

    public static final int DEFAULT_MAX = 8;

    public enum Kind { NONE, WARP, PORTAL_WARP, RANDOM, POSITION, LINK, PORTAL, BACK }

    public static final PortalDestination NONE = new PortalDestination(Kind.NONE, "", null, "");

    /**
     * A null label becomes empty, and tabs and line breaks become spaces before trimming, because
     * serialize separates fields with tabs and serializeAll separates entries with newlines; "
     * Main\tHall " becomes "Main Hall".
     */
    public PortalDestination {
        label = label == null ? "" : label
                .replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')
                .trim();
    }

    public PortalDestination(Kind kind, String target, @Nullable Position position) {
        this(kind, target, position, "");
    }

    public static PortalDestination portal(String rowId) {
        return new PortalDestination(Kind.PORTAL, rowId, null);
    }

    /**
     * The new label goes through the compact constructor, so it is cleaned the same way.
     */
    public PortalDestination withLabel(String label) {
        return new PortalDestination(kind, target, position, label);
    }

    public boolean isPortal() {
        return kind == Kind.PORTAL;
    }

    /** The label, if there is one, otherwise {@code own}. */
    public String labelOr(String own) {
        return label.isEmpty() ? own : label;
    }

    /** Where they send you - the label is not compared. */
    public boolean samePlace(PortalDestination other) {
        // Targets match case-insensitively, and Objects.equals lets two missing positions count as
        // equal.
        return kind == other.kind
                && target.equalsIgnoreCase(other.target)
                && Objects.equals(position, other.position);
    }

    /** The whole list as one string, one destination per line. */
    public static String serializeAll(List<PortalDestination> list) {
        StringBuilder sb = new StringBuilder();
        for (PortalDestination d : list) {
            // The newline goes only between entries, so there is no trailing newline and an empty
            // list gives "".
            if (sb.length() > 0) sb.append('\n');
            sb.append(d.serialize());
        }
        return sb.toString();
    }

    public static List<PortalDestination> parseAll(String text) {
        List<PortalDestination> out = new ArrayList<>();
        // Null or empty text gives an empty list.
        if (text == null || text.isEmpty()) return out;
        for (String line : text.split("\n")) {
            PortalDestination d = parse(line);
            // Lines that parse returns as NONE, such as a blank line, are skipped.
            if (d.isSet()) out.add(d);
        }
        return out;
    }

    public static ListTag saveAll(List<PortalDestination> list) {
        ListTag tag = new ListTag();
        list.forEach(d -> tag.add(d.save()));
        return tag;
    }

    public static List<PortalDestination> loadAll(ListTag tag) {
        List<PortalDestination> out = new ArrayList<>();
        for (Tag t : tag) {
            // The cast throws ClassCastException if an element is not a CompoundTag.
            PortalDestination d = load((CompoundTag) t);
            if (d.isSet()) out.add(d);
        }
        return out;
    }

    public static PortalDestination warp(String name, boolean portalWarp) {
        return new PortalDestination(portalWarp ? Kind.PORTAL_WARP : Kind.WARP, name, null);
    }

    public static PortalDestination random(String server) {
        return new PortalDestination(Kind.RANDOM, server, null);
    }

    public static PortalDestination position(Position position) {
        return new PortalDestination(Kind.POSITION, "", position);
    }

    public static PortalDestination link(String id) {
        return new PortalDestination(Kind.LINK, id, null);
    }

    public static PortalDestination back() {
        return new PortalDestination(Kind.BACK, "", null);
    }

    public boolean isBack() {
        return kind == Kind.BACK;
    }

    public boolean isSet() {
        return kind != Kind.NONE;
    }

    public boolean isLink() {
        return kind == Kind.LINK;
    }

    /** A short readable description. */
    public String describe() {
        return switch (kind) {
            case NONE -> "-";
            case WARP -> "warp " + target;
            case PORTAL_WARP -> "portal warp " + target;
            // An empty server target means the current one.
            case RANDOM -> target.isEmpty() ? "random here" : "random on " + target;
            case POSITION -> position == null ? "position ?" : "position " + position.describe();
            case LINK -> "link " + target;
            case PORTAL -> "portal " + target;
            case BACK -> "back";
        };
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind.name());
        tag.m_128359_("Target", target);
        if (!label.isEmpty()) tag.m_128359_("Label", label);
        if (position != null) {
            tag.m_128365_("Position", position.save());
        }
        return tag;
    }

    public static PortalDestination load(CompoundTag tag) {
        Kind kind;
        try {
            // An unknown kind name loads as NONE instead of throwing, so loadAll drops that entry.
            kind = Kind.valueOf(tag.m_128461_("Kind"));
        } catch (IllegalArgumentException e) {
            kind = Kind.NONE;
        }
        return new PortalDestination(kind, tag.m_128461_("Target"),
                tag.m_128441_("Position") ? Position.load(tag.m_128469_("Position")) : null,
                tag.m_128461_("Label"));
    }

    public String serialize() {
        // There are always four fields, with an empty field for a missing position or label;
        // warp("spawn", false) gives "WARP\tspawn\t\t".
        return kind.name() + "\t" + target + "\t"
                + (position == null ? "" : position.serialize())
                + "\t" + label;
    }

    /** Reads {@link #serialize()}, and the older bar-separated form. */
    public static PortalDestination parse(String text) {
        // A line with any tab is split into at most four fields. The positive limit keeps trailing
        // empty fields. Without a tab, the older form splits on '|' into at most three fields and
        // carries no label; "LINK|abc" becomes a link to abc.
        String[] p = text.indexOf('\t') >= 0
                ? text.split("\t", 4)
                : text.split("\\|", 3);
        // A single field such as a bare "WARP" is not a destination.
        if (p.length < 2) return NONE;
        Kind kind;
        try {
            // valueOf is case-sensitive, so "warp" is rejected.
            kind = Kind.valueOf(p[0]);
        } catch (IllegalArgumentException e) {
            return NONE;
        }
        // The length check covers the two-field bar form, and an empty third field means no
        // position.
        Position pos = p.length > 2 && !p[2].isEmpty() ? Position.parse(p[2]) : null;
        return new PortalDestination(kind, p[1], pos, p.length > 3 ? p[3] : "");
    }
}
