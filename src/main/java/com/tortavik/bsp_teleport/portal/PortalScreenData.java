/*
 * A snapshot of the portal config screen that travels as one packet. encode writes every component
 * in a fixed order, and decode reads them back in exactly that order. Each list goes as its count
 * followed by its entries. decode reads the tail of the packet inside the constructor call, with
 * readDests and readPortals doing the two lists, so the order of those arguments is part of the
 * wire format.
 */
package com.tortavik.bsp_teleport.portal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the portal screen shows, as one plain snapshot: the server builds it, the client only
 * reads. Enums travel as their names.
 */
public record PortalScreenData(
        BlockPos pos, boolean readOnly,
        String server, String world, String name, String status,
        int maxSize, int maxOpening, int width, int height, int cells,
        String destKind, String destTarget, String destText, String partner,
        boolean arriveOnly,
        String colour, String doorStyle, String facing, String arrivalLine,
        String mode, boolean openWhenPowered, boolean powered,
        String hours, int nowMinute, int gameOpenAt, int gameCloseAt, String zone,
        boolean locked, boolean closeWhenDown, int cooldown, String doors, boolean lit,
        List<WarpEntry> warps, List<String> servers,
        String rules, int accessToken,
        List<DestEntry> dests, List<PortalEntry> portals, int maxDests, int warmup) {

    public record WarpEntry(String name, String server, boolean portal) {}

    /** One line of the destination list; {@code status} is the portal's view of that destination. */
    public record DestEntry(String kind, String target, String label, String own, String status) {
        /** What the list line shows: the label, or the destination's own name when there is no label. */
        public String shown() {
            // A null label would throw here, so the server must send "" for "no label". Example:
            // label "" and own "Spawn" show "Spawn"; label "Home" shows "Home".
            return label.isEmpty() ? own : label;
        }
    }

    /** Another portal, for the link picker. */
    public record PortalEntry(String id, String name, String server) {}

    /**
     * Any new field must go at the same place here and in decode. A single write out of step
     * shifts every later read and corrupts the rest of the packet.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeBoolean(this.readOnly);
        // Each chained write returns the buffer, so these strings go out left to right as server,
        // world, name, status.
        buf.m_130070_(this.server).m_130070_(this.world).m_130070_(this.name).m_130070_(this.status);
        buf.m_130130_(this.maxSize);
        buf.m_130130_(this.maxOpening);
        buf.m_130130_(this.width);
        buf.m_130130_(this.height);
        buf.m_130130_(this.cells);
        buf.m_130070_(this.destKind).m_130070_(this.destTarget).m_130070_(this.destText).m_130070_(this.partner);
        buf.writeBoolean(this.arriveOnly);
        buf.m_130070_(this.colour).m_130070_(this.doorStyle).m_130070_(this.facing).m_130070_(this.arrivalLine)
                .m_130070_(this.mode);
        buf.writeBoolean(this.openWhenPowered);
        buf.writeBoolean(this.powered);
        buf.m_130070_(this.hours);
        buf.m_130130_(this.nowMinute);
        buf.m_130130_(this.gameOpenAt);
        buf.m_130130_(this.gameCloseAt);
        buf.m_130070_(this.zone);
        buf.writeBoolean(this.locked);
        buf.writeBoolean(this.closeWhenDown);
        buf.m_130130_(this.cooldown);
        buf.m_130070_(this.doors);
        buf.writeBoolean(this.lit);
        // From here on, each list is its size followed by its entries. decode uses that size both
        // as the loop bound and as the initial capacity.
        buf.m_130130_(this.warps.size());
        for (WarpEntry w : this.warps) {
            buf.m_130070_(w.name()).m_130070_(w.server());
            buf.writeBoolean(w.portal());
        }
        buf.m_130130_(this.servers.size());
        // The servers are written one string each, with nothing else per entry. decode reads them
        // back as plain strings.
        this.servers.forEach(buf::m_130070_);
        buf.m_130070_(this.rules);
        buf.m_130130_(this.accessToken);
        buf.m_130130_(this.dests.size());
        for (DestEntry d : this.dests) {
            // There are five strings per destination, in record order. readDests reads them in
            // this same order.
            buf.m_130070_(d.kind()).m_130070_(d.target()).m_130070_(d.label()).m_130070_(d.own())
                    .m_130070_(d.status());
        }
        buf.m_130130_(this.portals.size());
        for (PortalEntry e : this.portals) {
            buf.m_130070_(e.id()).m_130070_(e.name()).m_130070_(e.server());
        }
        // maxDests and warmup close the packet. They are the last two arguments of the constructor
        // call in decode.
        buf.m_130130_(this.maxDests);
        buf.m_130130_(this.warmup);
    }

    /**
     * The reads mirror encode line for line, into locals, until the servers list is done. After
     * that the constructor call itself reads the remaining fields.
     */
    public static PortalScreenData decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        boolean readOnly = buf.readBoolean();
        String server = buf.m_130277_();
        String world = buf.m_130277_();
        String name = buf.m_130277_();
        String status = buf.m_130277_();
        int maxSize = buf.m_130242_();
        int maxOpening = buf.m_130242_();
        int width = buf.m_130242_();
        int height = buf.m_130242_();
        int cells = buf.m_130242_();
        String destKind = buf.m_130277_();
        String destTarget = buf.m_130277_();
        String destText = buf.m_130277_();
        String partner = buf.m_130277_();
        boolean arriveOnly = buf.readBoolean();
        String colour = buf.m_130277_();
        String doorStyle = buf.m_130277_();
        String facing = buf.m_130277_();
        String arrivalLine = buf.m_130277_();
        String mode = buf.m_130277_();
        boolean openWhenPowered = buf.readBoolean();
        boolean powered = buf.readBoolean();
        String hours = buf.m_130277_();
        int nowMinute = buf.m_130242_();
        int gameOpenAt = buf.m_130242_();
        int gameCloseAt = buf.m_130242_();
        String zone = buf.m_130277_();
        boolean locked = buf.readBoolean();
        boolean closeWhenDown = buf.readBoolean();
        int cooldown = buf.m_130242_();
        String doors = buf.m_130277_();
        boolean lit = buf.readBoolean();
        int n = buf.m_130242_();
        List<WarpEntry> warps = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String wn = buf.m_130277_();
            String ws = buf.m_130277_();
            // The name and server are read into locals before the flag, matching encode's order of
            // name, server, portal.
            warps.add(new WarpEntry(wn, ws, buf.readBoolean()));
        }
        n = buf.m_130242_();
        List<String> servers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            servers.add(buf.m_130277_());
        }
        // Java evaluates arguments left to right, so rules, accessToken, dests, portals, maxDests
        // and warmup are read in encode's order. Moving any of these trailing arguments would read
        // the wrong bytes into them.
        return new PortalScreenData(pos, readOnly, server, world, name, status, maxSize, maxOpening, width,
                height, cells, destKind, destTarget, destText, partner, arriveOnly, colour, doorStyle, facing,
                arrivalLine, mode, openWhenPowered, powered, hours, nowMinute, gameOpenAt, gameCloseAt, zone,
                locked, closeWhenDown, cooldown, doors, lit, warps, servers, buf.m_130277_(), buf.m_130242_(),
                readDests(buf), readPortals(buf), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * This reads the count, then five strings per entry. The constructor arguments are again
     * evaluated left to right as kind, target, label, own, status.
     */
    private static List<DestEntry> readDests(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<DestEntry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new DestEntry(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                    buf.m_130277_()));
        }
        return out;
    }

    /**
     * Each portal is three strings in the order id, name, server, as encode wrote them. The list
     * keeps the server's sorted order.
     */
    private static List<PortalEntry> readPortals(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<PortalEntry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new PortalEntry(buf.m_130277_(), buf.m_130277_(), buf.m_130277_()));
        }
        return out;
    }
}
