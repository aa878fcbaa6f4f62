package com.tortavik.bsp_teleport.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the selector needs, packed for one round trip to the client.
 *
 * @param here    the name of the server the map is shown on
 * @param cols    width of the grid the cells are placed on
 * @param rows    its height
 * @param servers the placed servers
 * @param bridges pairs of linked servers drawn as neighbours
 * @param stubs   leads that reach where there is no room for a tile
 * @param portals portals from one server to another
 */
public record MapData(String here, int cols, int rows, List<Server> servers,
                      List<Bridge> bridges, List<Stub> stubs, List<Portal> portals) {

    /**
     * Written and read as an enum value, so encode and decode must agree on this set of constants.
     */
    public enum Kind { GRID, OFF, NONE }

    /**
     * @param name      the server's name
     * @param kind      how the server is shown
     * @param x         column on the map
     * @param y         row on the map
     * @param size      the size of the server's world
     * @param up        whether the server is up
     * @param online    how many players are on it
     * @param crossings the leads into other servers
     * @param warps     the server's warp names
     */
    public record Server(String name, Kind kind, int x, int y, int size, boolean up,
                         int online, List<Crossing> crossings, List<String> warps) { }

    /** A lead from one side of a server into another server. */
    public record Crossing(int side, String to) { }

    /**
     * Linked servers a and b, by name.
     */
    public record Bridge(String a, String b) { }

    /** A lead into another server at a spot with no room for a tile on the map. */
    public record Stub(String server, int side, String to) { }

    public record Portal(String from, String to) { }

    /** A server by name, or null. */
    public Server server(String name) {
        // Name match is exact and case-sensitive, and the first match wins. A null name matches
        // nothing and gives null.
        for (Server s : servers) {
            if (s.name().equals(name)) return s;
        }
        return null;
    }

    /**
     * decode reads these fields in exactly this order. Any change here needs the same change
     * there.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(here);
        buf.m_130130_(cols);
        buf.m_130130_(rows);
        // Each list is preceded by its length so decode knows how many entries to read.
        buf.m_130130_(servers.size());
        for (Server s : servers) {
            buf.m_130070_(s.name());
            buf.m_130068_(s.kind());
            buf.m_130130_(s.x());
            buf.m_130130_(s.y());
            buf.m_130130_(s.size());
            buf.writeBoolean(s.up());
            buf.m_130130_(s.online());
            buf.m_130130_(s.crossings().size());
            for (Crossing c : s.crossings()) {
                buf.m_130130_(c.side());
                buf.m_130070_(c.to());
            }
            List<String> warps = s.warps().subList(0, Math.min(s.warps().size(), MAX_NAMES));
            buf.m_130130_(warps.size());
            warps.forEach(buf::m_130070_);
        }
        buf.m_130130_(bridges.size());
        for (Bridge b : bridges) {
            buf.m_130070_(b.a());
            buf.m_130070_(b.b());
        }
        buf.m_130130_(stubs.size());
        for (Stub s : stubs) {
            buf.m_130070_(s.server());
            buf.m_130130_(s.side());
            buf.m_130070_(s.to());
        }
        buf.m_130130_(portals.size());
        for (Portal p : portals) {
            buf.m_130070_(p.from());
            buf.m_130070_(p.to());
        }
    }

    public static MapData decode(FriendlyByteBuf buf) {
        String here = buf.m_130277_();
        int cols = buf.m_130242_();
        int rows = buf.m_130242_();

        // The count read is capped at MAX, which bounds both the allocation and the loop on the
        // client.
        int n = Math.min(buf.m_130242_(), MAX);
        List<Server> servers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String name = buf.m_130277_();
            Kind kind = buf.m_130066_(Kind.class);
            int x = buf.m_130242_();
            int y = buf.m_130242_();
            int size = buf.m_130242_();
            boolean up = buf.readBoolean();
            int online = buf.m_130242_();
            List<Crossing> crossings = new ArrayList<>();
            // At most four crossings are read, one per compass side.
            int c = Math.min(buf.m_130242_(), 4);
            for (int j = 0; j < c; j++) {
                crossings.add(new Crossing(buf.m_130242_(), buf.m_130277_()));
            }
            List<String> warps = new ArrayList<>();
            // At most MAX_NAMES warp names are read per server.
            int w = Math.min(buf.m_130242_(), MAX_NAMES);
            for (int j = 0; j < w; j++) {
                warps.add(buf.m_130277_());
            }
            servers.add(new Server(name, kind, x, y, size, up, online, crossings, warps));
        }

        int b = Math.min(buf.m_130242_(), MAX);
        List<Bridge> bridges = new ArrayList<>(b);
        for (int i = 0; i < b; i++) {
            bridges.add(new Bridge(buf.m_130277_(), buf.m_130277_()));
        }

        int s = Math.min(buf.m_130242_(), MAX);
        List<Stub> stubs = new ArrayList<>(s);
        for (int i = 0; i < s; i++) {
            stubs.add(new Stub(buf.m_130277_(), buf.m_130242_(), buf.m_130277_()));
        }

        int p = Math.min(buf.m_130242_(), MAX);
        List<Portal> portals = new ArrayList<>(p);
        for (int i = 0; i < p; i++) {
            portals.add(new Portal(buf.m_130277_(), buf.m_130277_()));
        }

        return new MapData(here, cols, rows, servers, bridges, stubs, portals);
    }

    /** Bounds how many entries a packet may make the client read. */
    private static final int MAX = 256;
    /**
     * Caps the warp names read for each server.
     */
    private static final int MAX_NAMES = 16;
}
