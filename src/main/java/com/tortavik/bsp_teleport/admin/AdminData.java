/*
 * Turns a staff GUI snapshot into bytes in a FriendlyByteBuf and rebuilds it on the other side.
 * encode writes the four header fields, then each list as a count followed by its rows, then the
 * two trailing flags. decode reads the same fields in the same sequence. The two methods share no
 * state and agree only through that order, so a field added, removed or moved in one must change
 * the same way in the other.
 */
package com.tortavik.bsp_teleport.admin;

import com.tortavik.bsp_teleport.access.TokenPrice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Staff GUI snapshot, written to and read from a network buffer. */
public record AdminData(
        String server,
        boolean readOnly,
        String storage,
        String messaging,
        List<Setting> settings,
        List<WarpRow> warps,
        List<ServerRow> servers,
        List<PortalEntry> portals,
        List<TokenRow> tokens,
        List<String> restricted,
        boolean accessOn,
        boolean singlePlayer
) {

    /**
     * One editable setting; min, max and step are sent with writeInt, unlike the list counts and
     * the warp cost.
     */
    public record Setting(String id, String value, String kind, int min, int max, int step) {
    }

    public record WarpRow(String name, String server, int cost, boolean restricted, String icon,
            boolean portal, String rules, boolean pieces) {
    }

    /**
     * leadsTo is sent as its own count-prefixed list nested inside each portal entry.
     */
    public record PortalEntry(String id, String name, String server, String world, int x, int y, int z,
            String destination, String linkId, String status, String doors, List<String> leadsTo) {
    }

    /**
     * The price writes and reads itself through TokenPrice, so its layout sits inside each token
     * row and must match TokenPrice.read.
     */
    public record TokenRow(int token, String kind, String target, int hours, String hint,
            TokenPrice price) {
    }

    public record ServerRow(String name, boolean up, boolean here, List<String> players) {
    }

    /**
     * Writes the record components in declaration order, though WarpRow fields go out in their own
     * order. Each list goes out as a count from m_130130_ followed by its items. Every list,
     * including each players and leadsTo list, must be non-null because size() is called on it.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(server);
        buf.writeBoolean(readOnly);
        buf.m_130070_(storage);
        buf.m_130070_(messaging);
        buf.m_130130_(settings.size());
        for (Setting s : settings) {
            buf.m_130070_(s.id());
            buf.m_130070_(s.value());
            buf.m_130070_(s.kind());
            buf.writeInt(s.min());
            buf.writeInt(s.max());
            buf.writeInt(s.step());
        }
        buf.m_130130_(warps.size());
        for (WarpRow w : warps) {
            buf.m_130070_(w.name());
            buf.m_130070_(w.server());
            buf.m_130070_(w.icon());
            // cost goes through m_130130_ like the list counts, so decode must read it with
            // m_130242_ and not readInt.
            buf.m_130130_(w.cost());
            buf.writeBoolean(w.restricted());
            buf.writeBoolean(w.portal());
            buf.m_130070_(w.rules());
            buf.writeBoolean(w.pieces());
        }
        buf.m_130130_(servers.size());
        for (ServerRow s : servers) {
            buf.m_130070_(s.name());
            buf.writeBoolean(s.up());
            buf.writeBoolean(s.here());
            // For a server with players [a, b] this writes the count 2 and then the two names, and
            // decode reads them back into a list of size 2.
            buf.m_130130_(s.players().size());
            s.players().forEach(buf::m_130070_);
        }
        buf.m_130130_(portals.size());
        for (PortalEntry p : portals) {
            buf.m_130070_(p.id());
            buf.m_130070_(p.name());
            buf.m_130070_(p.server());
            buf.m_130070_(p.world());
            buf.writeInt(p.x());
            buf.writeInt(p.y());
            buf.writeInt(p.z());
            buf.m_130070_(p.destination());
            buf.m_130070_(p.linkId());
            buf.m_130070_(p.status());
            buf.m_130070_(p.doors());
            buf.m_130130_(p.leadsTo().size());
            p.leadsTo().forEach(buf::m_130070_);
        }
        buf.m_130130_(tokens.size());
        for (TokenRow t : tokens) {
            buf.m_130130_(t.token());
            buf.m_130070_(t.kind());
            buf.m_130070_(t.target());
            buf.m_130130_(t.hours());
            buf.m_130070_(t.hint());
            // price must be non-null; TokenPrice decides how many bytes follow in each row.
            t.price().write(buf);
        }
        buf.m_130130_(restricted.size());
        restricted.forEach(buf::m_130070_);
        // The two flags come after all lists, so decode reaches them only once every list has been
        // consumed.
        buf.writeBoolean(accessOn);
        buf.writeBoolean(singlePlayer);
    }

    /**
     * Each loop first reads a count and sizes its list with it, so a count of zero gives an empty
     * list and consumes no row bytes.
     */
    public static AdminData decode(FriendlyByteBuf buf) {
        String server = buf.m_130277_();
        boolean readOnly = buf.readBoolean();
        String storage = buf.m_130277_();
        String messaging = buf.m_130277_();
        int n = buf.m_130242_();
        List<Setting> settings = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so the values come off the
            // buffer in written order: id, value, kind, min, max, step.
            settings.add(new Setting(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                    buf.readInt(), buf.readInt(), buf.readInt()));
        }
        n = buf.m_130242_();
        List<WarpRow> warps = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // icon is written before cost, but sits after restricted in the record
            String wn = buf.m_130277_(), ws = buf.m_130277_(), wi = buf.m_130277_();
            int cost = buf.m_130242_();
            boolean restrictedWarp = buf.readBoolean(), portal = buf.readBoolean();
            String rules = buf.m_130277_();
            // The last readBoolean here is the pieces flag, written last in each warp row.
            warps.add(new WarpRow(wn, ws, cost, restrictedWarp, wi, portal, rules, buf.readBoolean()));
        }
        n = buf.m_130242_();
        List<ServerRow> servers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String name = buf.m_130277_();
            boolean up = buf.readBoolean();
            boolean here = buf.readBoolean();
            // A separate counter m keeps the nested players count apart from n, which still bounds
            // the outer server loop.
            int m = buf.m_130242_();
            List<String> players = new ArrayList<>(m);
            for (int j = 0; j < m; j++) {
                players.add(buf.m_130277_());
            }
            servers.add(new ServerRow(name, up, here, players));
        }
        n = buf.m_130242_();
        List<PortalEntry> portals = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = buf.m_130277_(), pn = buf.m_130277_(), ps = buf.m_130277_(), pw = buf.m_130277_();
            int x = buf.readInt(), y = buf.readInt(), z = buf.readInt();
            String pd = buf.m_130277_(), pl = buf.m_130277_(), pst = buf.m_130277_(), pdo = buf.m_130277_();
            int m = buf.m_130242_();
            List<String> leads = new ArrayList<>(m);
            for (int k = 0; k < m; k++) {
                leads.add(buf.m_130277_());
            }
            portals.add(new PortalEntry(id, pn, ps, pw, x, y, z, pd, pl, pst, pdo, leads));
        }
        n = buf.m_130242_();
        List<TokenRow> tokens = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int token = buf.m_130242_();
            String kind = buf.m_130277_(), target = buf.m_130277_();
            // Arguments are read left to right: hours, then hint, then the price through
            // TokenPrice.read, as encode wrote them.
            tokens.add(new TokenRow(token, kind, target, buf.m_130242_(), buf.m_130277_(),
                    TokenPrice.read(buf)));
        }
        n = buf.m_130242_();
        List<String> restricted = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            restricted.add(buf.m_130277_());
        }
        boolean accessOn = buf.readBoolean();
        boolean singlePlayer = buf.readBoolean();
        return new AdminData(server, readOnly, storage, messaging, settings, warps, servers,
                portals, tokens, restricted, accessOn, singlePlayer);
    }
}
