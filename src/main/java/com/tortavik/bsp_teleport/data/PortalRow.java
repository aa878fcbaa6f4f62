package com.tortavik.bsp_teleport.data;

import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.portal.PortalDestination;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A saved portal: where it sits, which server it is on, and the
 * destinations it offers.
 */
public record PortalRow(String id, String server, String world, int x, int y, int z,
                        String name, List<PortalDestination> destinations,
                        boolean arriveOnly, @Nullable Destination exit,
                        boolean frameOk, String colour, String status, String doors,
                        long createdMs, int warmup) {

    /**
     * Example: server "lobby", world "minecraft:overworld", block 10, 64, -3 gives
     * "lobby|minecraft:overworld|10,64,-3". The same block on the same server always yields the
     * same id.
     */
    public static String idOf(String server, String world, int x, int y, int z) {
        return server + "|" + world + "|" + x + "," + y + "," + z;
    }

    /** The first destination, or {@link PortalDestination#NONE} when there is none */
    public PortalDestination destination() {
        // Only the first entry counts here; any later destinations are ignored.
        return destinations.isEmpty() ? PortalDestination.NONE : destinations.get(0);
    }

    /**
     * The target of the first link destination, or {@code ""} if no
     * destination is a link.
     */
    public String linkId() {
        for (PortalDestination d : destinations) {
            // The first link wins, and later links are never reported.
            if (d.isLink()) return d.target();
        }
        return "";
    }

    /** Whether {@code rowId} is one of our portal destinations */
    public boolean leadsTo(String rowId) {
        for (PortalDestination d : destinations) {
            // Only portal-type destinations match. A link whose target equals rowId does not
            // count.
            if (d.isPortal() && d.target().equals(rowId)) return true;
        }
        return false;
    }

    public PortalRow withCreated(long createdMs) {
        return new PortalRow(id, server, world, x, y, z, name, destinations, arriveOnly, exit, frameOk,
                colour, status, doors, createdMs, warmup);
    }

    public PortalRow withDestinations(List<PortalDestination> list) {
        // List.copyOf stores an unmodifiable copy, so later edits to the caller's list don't reach
        // this row. It throws if the list holds a null.
        return new PortalRow(id, server, world, x, y, z, name, List.copyOf(list), arriveOnly, exit, frameOk,
                colour, status, doors, createdMs, warmup);
    }

    /**
     * Whether two rows say the same thing. The creation stamp is ignored,
     * since it would otherwise differ every time.
     */
    public boolean sameAs(PortalRow other) {
        // Both sides are given createdMs 0, so record equality compares every other field,
        // including the destination list element by element. A null other gives false rather than
        // throwing.
        return other != null && withCreated(0).equals(other.withCreated(0));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", id);
        tag.m_128359_("Server", server);
        tag.m_128359_("World", world);
        tag.m_128405_("X", x);
        tag.m_128405_("Y", y);
        tag.m_128405_("Z", z);
        tag.m_128359_("Name", name);
        tag.m_128365_("Destinations", PortalDestination.saveAll(destinations));
        tag.m_128379_("ArriveOnly", arriveOnly);
        // A missing exit is written as "", which load turns back into null.
        tag.m_128359_("Exit", exit == null ? "" : exit.serialize());
        tag.m_128379_("FrameOk", frameOk);
        tag.m_128359_("Colour", colour);
        tag.m_128359_("Status", status);
        tag.m_128359_("Doors", doors);
        tag.m_128356_("Created", createdMs);
        tag.m_128405_("Warmup", warmup);
        return tag;
    }

    private static List<PortalDestination> destinationsOf(CompoundTag tag) {
        // 10 is the compound tag type
        if (tag.m_128441_("Destinations")) {
            // When the newer key is present, any old single "Destination" entry is ignored.
            return List.copyOf(PortalDestination.loadAll(tag.m_128437_("Destinations", 10)));
        }
        // Rows saved before there could be several destinations carry a single one
        PortalDestination old = PortalDestination.load(tag.m_128469_("Destination"));
        // An unset old entry gives an empty list, so destination() then falls back to NONE.
        return old.isSet() ? List.of(old) : List.of();
    }

    public static PortalRow load(CompoundTag tag) {
        // An empty string means no exit was saved.
        String exit = tag.m_128461_("Exit");
        return new PortalRow(
                tag.m_128461_("Id"), tag.m_128461_("Server"), tag.m_128461_("World"),
                tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"),
                tag.m_128461_("Name"), destinationsOf(tag),
                tag.m_128471_("ArriveOnly"),
                exit.isEmpty() ? null : Destination.parse(exit),
                tag.m_128471_("FrameOk"),
                tag.m_128461_("Colour"), tag.m_128461_("Status"), tag.m_128461_("Doors"),
                tag.m_128454_("Created"), tag.m_128451_("Warmup"));
    }
}
