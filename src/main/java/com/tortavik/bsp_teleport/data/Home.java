package com.tortavik.bsp_teleport.data;

import net.minecraft.nbt.CompoundTag;

/**
 * A player's saved home.
 *
 * @param description free text describing the home
 * @param isPublic    whether the home is marked public
 * @param icon        icon shown for the home
 */
public record Home(String name, Position position, long createdAt,
                   String description, boolean isPublic, String icon) {

    /** Longest description kept */
    public static final int MAX_DESCRIPTION = 128;

    /**
     * Short form for a new home: no description, private, no icon.
     */
    public Home(String name, Position position, long createdAt) {
        this(name, position, createdAt, "", false, "");
    }

    /**
     * The record can't change, so each with* method returns a copy that differs in one field.
     */
    public Home withPosition(Position position) {
        return new Home(name, position, createdAt, description, isPublic, icon);
    }

    public Home withName(String name) {
        return new Home(name, position, createdAt, description, isPublic, icon);
    }

    public Home withDescription(String description) {
        return new Home(name, position, createdAt, description, isPublic, icon);
    }

    public Home withPublic(boolean isPublic) {
        return new Home(name, position, createdAt, description, isPublic, icon);
    }

    public Home withIcon(String icon) {
        return new Home(name, position, createdAt, description, isPublic, icon);
    }

    /** Stored flat next to the position's own keys rather than nesting it */
    public CompoundTag save() {
        // The position's keys (Server, World, X, Y, Z, Yaw, Pitch) share this tag. Home's own key
        // names must never reuse them or they would overwrite the position.
        CompoundTag tag = position.save();
        tag.m_128359_("Name", name);
        tag.m_128356_("Created", createdAt);
        tag.m_128359_("Description", description);
        tag.m_128379_("Public", isPublic);
        tag.m_128359_("Icon", icon);
        return tag;
    }

    public static Home load(CompoundTag tag) {
        // Position.load reads the same flat tag and picks out only its own keys.
        return new Home(tag.m_128461_("Name"), Position.load(tag), tag.m_128454_("Created"),
                tag.m_128461_("Description"), tag.m_128471_("Public"), tag.m_128461_("Icon"));
    }
}
