package com.tortavik.bsp_teleport.client;

import com.mojang.math.Axis;
import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.access.OpenHours;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.band.BandAction;
import com.tortavik.bsp_teleport.band.BandData;
import com.tortavik.bsp_teleport.compat.ServerUtilities;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.map.MapData;
import com.tortavik.bsp_teleport.registry.ModItems;
import com.tortavik.bsp_teleport.util.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The band screen: a scrollable list of the current tab's rows with action keys at the right edge, and
 * the shared footer beneath the list (cooldown, slots, next extra-homes level, Swift). Tabs: Homes,
 * Warps, Players, Team, Map, More, plus Admin for admins. Actions send {@link BandAction} packets.
 */
public class BandScreen extends Screen {
    private static final int W = 248;
    private static final int H = 224;
    /** Height of a list row. */
    private static final int ROW_H = 17;
    private static final int ROW_GAP = 1;
    private static final int STEP = ROW_H + ROW_GAP;
    private static final int LIST_TOP = 30;
    private static final int FOOT_H = 22;
    /** A list row's text offsets, measured from the row top: name, then the sub-line below it. */
    private static final int NAME_Y = 2;
    private static final int SUB_Y = 10;
    /** Vertical offset of a row's keys. */
    private static final int KEY_Y = 2;
    /** The most rows the replace prompt's keys may take. */
    private static final int ASK_ROWS = 3;

    // Palette, as ARGB.
    /** Accent: outer border, title, active tab, go keys. */
    private static final int TQ = 0xff19d3b0;
    /** The panel's background. */
    private static final int BG = 0xf010151c;
    /** Every raised surface: tabs, buttons, rows, chips. */
    private static final int SLOT = 0xff0c0e12;
    /** Row and disabled-button borders, the list's scroll track, the footer rule. */
    private static final int DIM = 0xff2a2f3a;
    /** Muted text: inactive tab labels, status lines, disabled keys. */
    private static final int MUTED = 0xff9aa3b5;
    /** Ordinary text. */
    private static final int TEXT = 0xffe6eaf2;
    /** Admin tab, other-server accents. */
    private static final int VIO = 0xffb58cff;
    /** Warm accent: set and replace keys, costs, leader tag, confirmation border. */
    private static final int GOLD = 0xffffd23a;
    /** Danger: the raid line, raid-reach keys, closed warps, deny. */
    private static final int BAD = 0xffff6b5c;
    /** Positive: ready, accept, yes, open. */
    private static final int OK = 0xff8fe04a;

    /**
     * This counts client ticks and is restarted whenever a tab is chosen.
     */
    private static final int TEAM_POLL_TICKS = 100;

    private BandData data;
    @Nullable private Confirm confirm;
    /** A Set Home that would move or replace a home, held until the player chooses. */
    @Nullable private SetAsk setAsk;
    /** Where the replace prompt's page starts, so "more" reaches every home past the rows. */
    private int askFrom;

    /**
     * ADMIN is never stored as the current tab from a tap; its tap only sends a request.
     */
    private enum Tab { HOMES, WARPS, PLAYERS, TEAM, MAP, MORE, ADMIN }

    /**
     * Bounds are half-open: a point on the right or bottom edge is outside.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /** A destructive tap held for confirmation, and what "yes" then does. */
    private record Confirm(String question, Runnable yes) {}

    /** The normalised name, the typed text, and whether the list is full (replace) rather than the name taken (move). */
    private record SetAsk(String name, String typed, boolean full) {}

    private Tab tab = Tab.HOMES;
    /** On the team tab, which of the two lists is shown. */
    private boolean allySide;
    private boolean hideCoords;
    /** Scroll offset into whatever list the current page shows, and how many rows fit. */
    private int scroll;
    /**
     * This starts at 1 until the first list is drawn and is reset by every listRows call. The
     * wheel handler clamps against it.
     */
    private int fitRows = 1;
    /**
     * The top-left of the panel in scaled coordinates. The whole page is drawn scaled by {@link #scale};
     * mouse coordinates are divided by it so every hit test works in panel coordinates.
     */
    private int left;
    private int top;
    private float scale = 1.0F;

    /** Clickable elements, rebuilt each frame in panel-local (unscaled) coordinates. */
    private final List<Hit> hits = new ArrayList<>();

    private EditBox nameBox;
    private int teamTicks;

    /** The world map, under the Map tab; null until its data lands. */
    @Nullable private MapData map;
    /** The selected server on the map, or null for none. */
    @Nullable private String mapSel;
    /** The replace prompt's "more" key. */
    private static final String MORE = "\0more";
    /** Peak alpha of the map's edge fades. */
    private static final int FADE = 140;

    public BandScreen(BandData data) {
        super(Component.m_237115_("screen.bsp_teleport.band.title"));
        this.data = data;
    }

    /** Receives a fresh snapshot from the server. */
    public void update(BandData data) {
        // The question is checked against the new snapshot. If it no longer applies, because the
        // home was deleted, a slot opened or the home was locked, it is dropped and the typed name
        // restored.
        this.data = data;
        // A pending question that no longer applies is dropped.
        if (setAsk != null && !asks(setAsk.name(), setAsk.full())) keepHome();
    }

    /** Takes a fresh map snapshot, dropping a selection the new data no longer has. */
    public void updateMap(MapData map) {
        this.map = map;
        // A selection whose server the new data lacks is cleared, so the map never highlights a
        // missing server.
        if (mapSel != null && map.server(mapSel) == null) mapSel = null;
    }

    /**
     * Whether setting {@code name} needs a question. With {@code full} false: whether a home already has
     * that name. With {@code full} true: whether a new valid name would exceed the slots while an unlocked
     * home could be replaced.
     */
    private boolean asks(String name, boolean full) {
        // This is an exact, case-sensitive match against the name given, which setHomeHere passes
        // already normalised.
        boolean taken = data.homes().stream().anyMatch(h -> h.name().equals(name));
        if (!full) return taken;
        // This asks only when there is something to replace. A full list with every home locked
        // asks nothing and sends SET_HOME as it is.
        return !taken && TeleportData.validName(name)
                && data.used() >= data.slots()
                && data.homes().stream().anyMatch(h -> !h.locked());
    }

    @Override
    protected void m_7856_() {
        // The same scale divides every mouse coordinate later on, so drawing and hit testing
        // agree.
        this.scale = ClientConfig.screenScale(this.f_96543_, this.f_96544_, W, H);
        // Centre in the scaled canvas: the buffer is screen/scale pixels across.
        this.left = ((int) (this.f_96543_ / this.scale) - W) / 2;
        // For example, a 960px-wide screen at scale 2 gives a 480px canvas and left = (480 - 248)
        // / 2 = 116.
        this.top = ((int) (this.f_96544_ / this.scale) - H) / 2;
        // Name field for Set Home, just above the footer.
        this.nameBox = new EditBox(this.f_96547_, this.left + 10, this.top + H - FOOT_H - 20, 100, 14,
                Component.m_237115_("screen.bsp_teleport.band.name_hint"));
        this.nameBox.m_94199_(16);
        this.nameBox.m_257771_(Component.m_237115_("screen.bsp_teleport.band.name_hint"));
        this.nameBox.m_94182_(true);
        m_142416_(this.nameBox);
        this.nameBox.f_93624_ = (this.tab == Tab.HOMES);
    }

    // The game behind is not paused.
    @Override
    public boolean m_7043_() { return false; }

    /**
     * Every action goes out through ClientNet with a string argument; actions that need none send
     * an empty string.
     */
    private void send(BandAction action, String arg) { ClientNet.send(action, arg); }
    /** A destination was tapped: dispatch and close. */
    private void go(BandAction action, String arg) { send(action, arg); m_7379_(); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.hideCoords = ServerUtilities.hidesNow("bsp_teleport:band_coordinates");
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(this.scale, this.scale, 1.0F);
        // Hits are rebuilt while drawing, so a click always tests against the layout of the last
        // frame drawn.
        hits.clear();

        // The name field shows only on the homes page with no prompt open.
        this.nameBox.f_93624_ = (this.tab == Tab.HOMES && this.confirm == null && this.setAsk == null);

        // Border plus panel.
        g.m_280509_(left - 1, top - 1, left + W + 1, top + H + 1, TQ);
        g.m_280509_(left, top, left + W, top + H, BG);

        // Tabs row: each label measured, then widths fitted to the panel by MapView.
        Tab[] tabs = data.admin() ? Tab.values()
                : new Tab[] { Tab.HOMES, Tab.WARPS, Tab.PLAYERS, Tab.TEAM, Tab.MAP, Tab.MORE };
        String[] labels = new String[tabs.length];
        int[] labelPx = new int[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            labels[i] = Component.m_237115_(
                    "screen.bsp_teleport.band.tab." + tabs[i].name().toLowerCase()).getString().toUpperCase();
            labelPx[i] = this.f_96547_.m_92895_(labels[i]);
        }
        int tabGap = 2, maxTab = 40;
        int[] tabWs = MapView.tabWidths(labelPx, 228, tabGap, maxTab);
        int[] tabXs = new int[tabs.length];
        // Right-aligned.
        int rightX = this.left + W - 10;
        // Tabs are placed from the last one leftward, each ending 2px before the one to its right,
        // so the final tab's right edge sits 10px inside the panel.
        for (int i = tabs.length - 1; i >= 0; i--) {
            tabXs[i] = rightX - tabWs[i];
            rightX -= tabWs[i] + tabGap;
        }
        // The title sits at the left, clear of the tabs: it shortens if it would reach them, and is left
        // out if even the short form would.
        int firstTab = tabXs[0];
        String heading = this.f_96539_.getString().toUpperCase();
        if (this.left + 10 + this.f_96547_.m_92895_(heading) > firstTab - 4) {
            heading = Component.m_237115_("screen.bsp_teleport.band.title_short").getString().toUpperCase();
        }
        // This is tested again after shortening, because even the short title may reach the first
        // tab.
        if (this.left + 10 + this.f_96547_.m_92895_(heading) <= firstTab - 4) {
            g.m_280056_(this.f_96547_, heading, this.left + 10, this.top + 8, TQ, false);
        }
        // A muted help line under the title.
        small(g, clip(Component.m_237115_(this.tab == Tab.TEAM
                        ? (this.allySide ? "screen.bsp_teleport.band.ally_help" : "screen.bsp_teleport.band.team_help")
                        : this.tab == Tab.MAP ? "screen.bsp_teleport.band.map_help"
                        : "screen.bsp_teleport.band.help").getString(), 228),
                this.left + 10, this.top + 19, MUTED);

        for (int i = 0; i < tabs.length; i++) {
            int tx = tabXs[i], tabW = tabWs[i];
            boolean active = tabs[i] == this.tab;
            boolean admin = tabs[i] == Tab.ADMIN;
            // The active tab lights up in the accent colour.
            g.m_280509_(tx, this.top + 5, tx + tabW, this.top + 18, active ? TQ : admin ? VIO : DIM);
            g.m_280509_(tx + 1, this.top + 6, tx + tabW - 1, this.top + 17, SLOT);
            String label = labels[i];
            // Label widths are scaled by 0.75 to match small text, and rounded up so a label never
            // centres past the tab's edge.
            small(g, label, tx + (tabW - (int) Math.ceil(this.f_96547_.m_92895_(label) * 0.75F)) / 2, this.top + 8,
                    active ? TQ : admin ? VIO : MUTED);
            Tab t = tabs[i];
            // Tab hits are registered first, so they win over any later hit that overlaps them.
            hits.add(new Hit(tx, this.top + 5, tabW, 13, () -> {
                // Admin is a request to the server, not a tab.
                if (t == Tab.ADMIN) { send(BandAction.ADMIN, ""); return; }
                this.tab = t;
                // Each page starts at its top.
                this.scroll = 0;
                // Restarting the team poll count means the next refresh comes a full period after
                // the visit begins.
                this.teamTicks = 0;
                if (t == Tab.MAP) send(BandAction.MAP, ""); // fresh map data on every visit
                // The typed text of a dropped question is not restored, unlike keepHome.
                this.setAsk = null; // a prompt made for one page does not follow the click elsewhere
                this.nameBox.f_93624_ = (this.tab == Tab.HOMES);
            }));
        }
        // On the homes page the list leaves room for the name field and any replace prompt's rows.
        int listBottom = this.top + H - FOOT_H - (this.tab == Tab.HOMES ? 24 + askRows().size() * 14 : 4);

        if (data.raid()) {
            small(g, clip(Component.m_237110_("screen.bsp_teleport.band.raid",
                    data.raidDistance()).getString(), 228), this.left + 10, this.top + LIST_TOP - 4, BAD);
        }

        // A raid line shifts the list 8px down, but listBottom is unchanged, so the list loses
        // that height.
        int y = this.top + LIST_TOP + (data.raid() ? 8 : 0);
        switch (this.tab) {
            case HOMES:   drawHomes(g, y, listBottom);   break;
            case WARPS:   drawWarps(g, y, listBottom);   break;
            case PLAYERS: drawPlayers(g, y, listBottom); break;
            case TEAM:    drawTeam(g, y, listBottom);    break;
            case MAP:     drawMap(g, y, listBottom);     break;
            case MORE:    drawMore(g, y, listBottom);    break;
            default: break;
        }

        drawFooter(g);
        // The widgets live in the scaled canvas, so the mouse position is divided by the scale
        // before they see it.
        super.m_88315_(g, (int)(mouseX / this.scale), (int)(mouseY / this.scale), partial);

        // The confirmation panel stacks above everything, the field included.
        if (this.confirm != null) drawConfirm(g);
        g.m_280168_().m_85849_();
    }

    /** The destructive-action confirmation: a small centred panel with no and yes. */
    private void drawConfirm(GuiGraphics g) {
        // This gives a 200px panel. It sits 24px in from the band's sides and 87px down from its
        // top.
        int cw = Math.min(200, W - 20), ch = 50;
        int cx = this.left + (W - cw) / 2, cy = this.top + (H - ch) / 2;
        // Above the name field, which is drawn earlier in the frame.
        g.m_280168_().m_85836_();
        // Moving 200 forward in depth puts the dimmer and the panel above the name field's widget,
        // which the super call drew at the default depth.
        g.m_280168_().m_252880_(0, 0, 200);
        g.m_280509_(this.left, this.top, this.left + W, this.top + H, 0xa0000000); // dim the band
        g.m_280509_(cx - 1, cy - 1, cx + cw + 1, cy + ch + 1, GOLD);
        g.m_280509_(cx, cy, cx + cw, cy + ch, BG);
        int ty = cy + 8;
        // Lines step 10px from cy + 8 and the keys start at cy + 32, so only two wrapped lines fit
        // above them.
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(this.confirm.question()), cw - 16)) {
            g.m_280649_(this.f_96547_, line, cx + 8, ty, TEXT, false);
            ty += 10;
        }
        // Every hit registered earlier in the frame is dropped, so only "no" and "yes" can be
        // clicked. Together with the click handler's early return, this makes the panel modal.
        this.hits.clear();
        Confirm c = this.confirm;
        int bx = cx + cw - 8;
        bx = button(g, bx, cy + ch - 18, Component.m_237115_("screen.bsp_teleport.admin.no").getString(), DIM, MUTED,
                () -> this.confirm = null);
        // "Yes" sits 4px left of "no". It clears the question before running its action, so an
        // action that opens a new question keeps it.
        button(g, bx - 4, cy + ch - 18, Component.m_237115_("screen.bsp_teleport.admin.yes").getString(), OK, OK,
                () -> { this.confirm = null; c.yes().run(); });
        g.m_280168_().m_85849_();
    }

    private void drawHomes(GuiGraphics g, int y, int bottom) {
        List<BandData.HomeEntry> homes = data.homes();
        if (homes.isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.band.no_homes").getString(), this.left + 10, y + 2, MUTED);
        }
        int i = 0;
        listRows(g, y, bottom, homes.size());
        for (BandData.HomeEntry h : homes) {
            // Rows above the scroll offset are skipped, and drawing stops at the first row that
            // would cross the bottom.
            if (i++ < this.scroll) continue;
            if (y + ROW_H > bottom) break;
            // Server, world and coordinates on the sub-line.
            String sub = where(h.server(), h.world(), h.x(), h.y(), h.z());
            // Locked outranks near-raid, for the name colour and for the key alike.
            int nameColour = h.locked() ? MUTED : h.nearRaid() ? BAD : TEXT;
            // The go key's label also says why it is disabled.
            String state = Component.m_237115_(h.locked()
                    ? "screen.bsp_teleport.band.locked" : h.nearRaid()
                    ? "screen.bsp_teleport.band.near_raid" : "screen.bsp_teleport.band.go").getString();
            // The name's room ends where the keys begin, so a long one truncates instead of running into them.
            int keysLeft = this.left + W - 10
                    - keyW(Component.m_237115_("screen.bsp_teleport.band.del").getString()) - 2 - keyW(state) - 4;
            row(g, y, h.name(), sub, nameColour, h.server().equals(data.server()) ? MUTED : VIO, keysLeft);
            icon(g, y, h.icon(), "minecraft:red_bed", () -> send(BandAction.HOME_ICON, h.name()));
            int keyX = button(g, this.left + W - 10, y + KEY_Y,
                    Component.m_237115_("screen.bsp_teleport.band.del").getString(), DIM, MUTED,
                    () -> this.confirm = new Confirm(Component.m_237110_(
                            "screen.bsp_teleport.band.confirm_del_home", h.name()).getString(),
                            () -> send(BandAction.DEL_HOME, h.name())));
            // Disabled keys pass no action, so they register no hit.
            if (h.locked()) button(g, keyX - 2, y + KEY_Y, state, DIM, MUTED, null);
            else if (h.nearRaid()) button(g, keyX - 2, y + KEY_Y, state, BAD, BAD, null);
            else {
                button(g, keyX - 2, y + KEY_Y, state, TQ, TQ, () -> go(BandAction.HOME, h.name()));
            }
            y += STEP;
        }
        // The name field's row: Set Home, or the pending question.
        int sy = this.top + H - FOOT_H - 20;
        // This row is below the list's bottom, so the list never draws into it.
        this.nameBox.m_253211_(sy);
        if (this.setAsk != null) { drawSetAsk(g, sy); return; }
        button(g, this.left + W - 10, sy + 1, Component.m_237115_("screen.bsp_teleport.band.set_here").getString(),
                GOLD, GOLD, this::setHomeHere);
    }

    /** Set Home: sends the request, or asks first when it would move or replace a home. */
    private void setHomeHere() {
        String typed = this.nameBox.m_94155_().trim();
        // The field is emptied either way; keepHome puts the typed text back if the player backs
        // out.
        this.nameBox.m_94144_("");
        // The normalised name, with "home" for an empty field, is used only for the local checks.
        // The raw text is sent with SET_HOME.
        String name = TeleportData.normalise(typed.isEmpty() ? "home" : typed);
        // A taken name is checked first, so it asks to move even when the list is also full.
        boolean taken = asks(name, false);
        if (!taken && !asks(name, true)) {
            send(BandAction.SET_HOME, typed);
        } else {
            // full is true only when the name is new and the list is full; a taken name asks the
            // move question instead.
            this.setAsk = new SetAsk(name, typed, !taken);
            this.askFrom = 0;
            this.nameBox.m_93692_(false);
            this.m_7522_(null); // and clears the screen's focus
        }
    }

    /** Gives up on the ask and puts the typed name back in the field. */
    private void keepHome() {
        if (this.setAsk != null) this.nameBox.m_94144_(this.setAsk.typed());
        this.setAsk = null;
    }

    /**
     * The replace prompt's keys in rows: the unlocked homes from {@link #askFrom}, "more" when some were
     * skipped, then "keep". Homes are shed from the end until the keys fit in {@link #ASK_ROWS} rows.
     */
    private List<List<String>> askRows() {
        // This is empty except for a full-list question on the homes page, so the list's reserved
        // height grows only then.
        if (this.tab != Tab.HOMES || this.setAsk == null || !this.setAsk.full()) return new ArrayList<>();
        List<String> homes = new ArrayList<>();
        data.homes().stream().filter(h -> !h.locked()).forEach(h -> homes.add(h.name()));
        // "More" adds the count shown to askFrom, so paging past the last unlocked home lands here
        // and starts again at the first page. This also covers homes removed by a fresh snapshot.
        if (this.askFrom >= homes.size()) this.askFrom = 0; // past the end wraps back to the first page
        List<String> rest = homes.subList(this.askFrom, homes.size());
        List<List<String>> rows = layoutKeys(rest, this.askFrom > 0);
        // Homes are dropped from the end one at a time until the keys take at most ASK_ROWS rows.
        // Every retry shows "more", because homes are then being skipped. The loop stops at a
        // single home, so that plus "more" plus "keep" is the smallest layout it tries.
        for (int n = rest.size() - 1; rows.size() > ASK_ROWS && n >= 1; n--) {
            rows = layoutKeys(rest.subList(0, n), true);
        }
        return rows;
    }

    /** Lays the homes, "more" when asked, and "keep" (a {@code null} key) into rows that fit the panel. */
    private List<List<String>> layoutKeys(List<String> homes, boolean more) {
        List<String> keys = new ArrayList<>(homes);
        if (more) keys.add(MORE);
        keys.add(null); // the keep key
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        int used = 0;
        for (String k : keys) {
            int w = keyW(askLabel(k)) + 3;
            // A new row is opened only when the current one already holds a key. A single key
            // wider than 228px therefore sits alone on its row instead of leaving an empty row
            // before it. The 228 and the 3px spacing must match what drawSetAsk draws.
            if (!row.isEmpty() && used + w > 228) { rows.add(row); row = new ArrayList<>(); used = 0; }
            row.add(k);
            used += w;
        }
        rows.add(row);
        return rows;
    }

    /** A prompt key's text; null is the keep key, {@link #MORE} the key that pages on. */
    private String askLabel(@Nullable String key) {
        return key == null ? keepLabel()
                : key.equals(MORE) ? Component.m_237115_("screen.bsp_teleport.band.ask_more").getString() : key;
    }

    private String keepLabel() { return Component.m_237115_("screen.bsp_teleport.band.keep").getString(); }

    /**
     * The Set Home question: with the name taken, move that home here or keep it; with the list full,
     * pick a home to replace or keep.
     */
    private void drawSetAsk(GuiGraphics g, int sy) {
        SetAsk ask = this.setAsk;
        // A taken name needs just the move and keep keys on the field's row. The question text is
        // clipped to end 6px before the move key.
        if (!ask.full()) {
            g.m_280509_(this.left + 10, sy - 3, this.left + W - 10, sy - 2, GOLD);
            int bx = button(g, this.left + W - 10, sy + 1, keepLabel(), DIM, MUTED, this::keepHome);
            // The move request carries the normalised name, not the typed text.
            bx = button(g, bx - 3, sy + 1, Component.m_237115_("screen.bsp_teleport.band.move").getString(),
                    GOLD, GOLD, () -> { this.setAsk = null; send(BandAction.MOVE_HOME, ask.name()); });
            small(g, clip(Component.m_237110_("screen.bsp_teleport.band.ask_move", ask.name()).getString(),
                    bx - this.left - 16), this.left + 10, sy + 4, TEXT);
            return;
        }
        // The question line above the keys' rows.
        List<List<String>> rows = askRows();
        // The key rows sit below the question line, 14px apart, and the last one lands on sy, the
        // name field's row. For example, two rows put the question at sy - 28 and the keys at sy -
        // 14 and sy.
        int qy = sy - rows.size() * 14;
        g.m_280509_(this.left + 10, qy, this.left + W - 10, qy + 1, GOLD);
        small(g, clip(Component.m_237110_("screen.bsp_teleport.band.ask_replace",
                data.slots(), ask.name()).getString(), 228), this.left + 10, qy + 4, TEXT);
        // This starts one line below the question's gold rule.
        int ry = qy + 14;
        // This counts only the homes on this page, not "more" or "keep". The "more" key advances
        // askFrom by this count, so the next page begins at the first home not yet shown.
        int shown = (int) rows.stream().flatMap(List::stream)
                .filter(k -> k != null && !k.equals(MORE)).count();
        for (List<String> row : rows) {
            int x = this.left + 10;
            for (String k : row) {
                String label = askLabel(k);
                // A home key sends the home being replaced, a space, then the new normalised name,
                // and closes the question.
                Runnable action;
                if (k == null) action = this::keepHome;
                else if (k.equals(MORE)) action = () -> this.askFrom += shown;
                else action = () -> { this.setAsk = null; send(BandAction.REPLACE_HOME, k + " " + ask.name()); };
                boolean home = k != null && !k.equals(MORE);
                // button takes a right edge. Passing x plus the key's width puts its left edge at
                // x, because keyW uses the same width formula as button.
                button(g, x + keyW(label), ry, label, home ? GOLD : DIM, home ? GOLD : MUTED, action);
                x += keyW(label) + 3;
            }
            ry += 14;
        }
    }

    private void drawWarps(GuiGraphics g, int y, int bottom) {
        List<BandData.WarpEntry> warps = data.warps();
        if (warps.isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.band.no_warps").getString(), this.left + 10, y + 2, MUTED);
        }
        int i = 0;
        listRows(g, y, bottom, warps.size());
        for (BandData.WarpEntry w : warps) {
            if (i++ < this.scroll) continue;
            if (y + ROW_H > bottom) break;
            String sub = where(w.server(), w.world(), w.x(), w.y(), w.z());
            if (w.cost() > 0) {
                // Pieces read comma-grouped, coins plain.
                sub += "  " + (w.pieces()
                        ? Component.m_237110_("screen.bsp_teleport.band.pieces",
                                String.format(Locale.ROOT, "%,d", w.cost())).getString()
                        : Component.m_237110_("screen.bsp_teleport.band.coins", w.cost()).getString());
            }
            String wkey = Component.m_237115_(w.nearRaid()
                    ? "screen.bsp_teleport.band.near_raid" : "screen.bsp_teleport.band.go").getString();
            // A timed warp carries a chip saying it is open, or when it opens; not shown near a raid.
            boolean closed = w.opensAt() >= 0;
            // opensAt of -1 marks a warp with no hours, and it gets no chip. Zero or more is the
            // time it next opens, so the warp is closed. Any other negative value means timed and
            // open now.
            String chip = w.opensAt() == -1 || w.nearRaid() ? null
                    : closed ? Component.m_237110_("screen.bsp_teleport.band.opens",
                            OpenHours.hhmm(w.opensAt())).getString()
                    : Component.m_237115_("screen.bsp_teleport.band.open").getString();
            // The text stops clear of the go key and, when a chip is shown, of the chip plus its
            // 2px gap.
            int textRight = this.left + W - 10 - keyW(wkey) - 4 - (chip == null ? 0 : keyW(chip) + 2);
            row(g, y, w.name(), sub, w.nearRaid() ? BAD : TEXT,
                    w.server().equals(data.server()) ? MUTED : VIO, textRight);
            // A closed warp keeps its row, outlined in red.
            if (closed) outline(g, y, BAD);
            icon(g, y, w.icon(), "minecraft:ender_pearl", null);
            // A warp near a raid shows only its disabled key, with no chip and no click target.
            if (w.nearRaid()) { button(g, this.left + W - 10, y + KEY_Y, wkey, BAD, BAD, null); y += STEP; continue; }
            boolean afford = w.afford();
            // Closed warps get a dim border and unaffordable ones muted text. A warp with a cost
            // is gold, and a free one is accent.
            int keyX = button(g, this.left + W - 10, y + KEY_Y, wkey,
                    closed ? DIM : w.cost() > 0 ? GOLD : TQ,
                    closed || !afford ? MUTED : w.cost() > 0 ? GOLD : TQ,
                    () -> go(BandAction.WARP, w.name()));
            if (chip != null) button(g, keyX - 2, y + KEY_Y, chip,
                    closed ? BAD : OK, closed ? BAD : OK, null);
            y += STEP;
        }
    }

    private void drawPlayers(GuiGraphics g, int y, int bottom) {
        BandData.RequestEntry r = data.request();
        if (r != null) {
            g.m_280509_(this.left + 10, y, this.left + W - 10, y + ROW_H, VIO);
            g.m_280509_(this.left + 11, y + 1, this.left + W - 11, y + ROW_H - 1, SLOT);
            // Who asked, and the time left, with the server when it is another one.
            String head = Component.m_237110_(r.here()
                            ? "screen.bsp_teleport.band.request_to" : "screen.bsp_teleport.band.request", r.from())
                    .getString();
            int bx = button(g, this.left + W - 14, y + 2,
                    Component.m_237115_("screen.bsp_teleport.band.deny").getString(), BAD, BAD,
                    () -> send(BandAction.DENY, ""));
            int ax = button(g, bx - 2, y + 2,
                    Component.m_237115_("screen.bsp_teleport.band.accept").getString(), OK, OK,
                    () -> go(BandAction.ACCEPT, ""));
            // Clipped clear of the keys.
            small(g, clip(head, ax - (this.left + 14) - 4), this.left + 14, y + 2, VIO);
            Component timeLeft = r.server().isEmpty()
                    ? Component.m_237110_("screen.bsp_teleport.band.request_time_left", r.secondsLeft())
                    : Component.m_237110_("screen.bsp_teleport.band.request_left", r.server(), r.secondsLeft());
            small(g, clip(timeLeft.getString(), ax - (this.left + 14) - 4),
                    this.left + 14, y + 10, MUTED);
            // The request box is 17px tall plus a 4px gap. The player list begins below it and is
            // sized from there.
            y += 21;
        }
        List<BandData.PlayerEntry> players = data.players();
        if (players.isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.band.nobody").getString(), this.left + 10, y + 2, MUTED);
        }
        int i = 0;
        listRows(g, y, bottom, players.size());
        for (BandData.PlayerEntry p : players) {
            if (i++ < this.scroll) continue;
            if (y + ROW_H > bottom) break;
            // A player on another server gets the violet sub-line.
            row(g, y, p.name(), p.server(), TEXT,
                    p.server().isEmpty() || p.server().equals(data.server()) ? MUTED : VIO);
            int bx = button(g, this.left + W - 10, y + KEY_Y,
                    Component.m_237115_("screen.bsp_teleport.band.here").getString(), DIM, MUTED,
                    () -> send(BandAction.TPA_HERE, p.name()));
            button(g, bx - 2, y + KEY_Y, Component.m_237115_("screen.bsp_teleport.band.tpa").getString(), TQ, TQ,
                    () -> send(BandAction.TPA, p.name()));
            y += STEP;
        }
    }

    private void drawTeam(GuiGraphics g, int y, int bottom) {
        BandData.TeamEntry team = data.team();
        if (team == null) {
            small(g, Component.m_237115_("screen.bsp_teleport.band.no_team").getString(), this.left + 10, y + 2, TEXT);
            small(g, Component.m_237115_("screen.bsp_teleport.band.no_team_hint").getString(), this.left + 10, y + 12, MUTED);
            return;
        }
        // The switch between the team and its allies shows only when there is an alliance.
        if (team.alliance().isEmpty()) this.allySide = false;
        else y = drawTeamSwitch(g, y, team.alliance());
        // The ally side replaces the mates list entirely and keeps its own scroll.
        if (this.allySide) { drawAllies(g, y, bottom, team.allies()); return; }
        // Header: the team's name in its colour, then leader and member counts.
        int colour = 0xff000000 | team.colour();
        // The team colour comes without alpha; ORing in 0xff000000 makes it opaque, so 0x3366ff
        // becomes 0xff3366ff. Both the member count and the online count add one to the mates
        // list, and that extra member is always counted as online.
        long online = team.mates().stream().filter(mate -> !"off".equals(mate.state())).count() + 1L;
        g.m_280509_(this.left + 10, y, this.left + W - 10, y + ROW_H, colour);
        g.m_280509_(this.left + 11, y + 1, this.left + W - 11, y + ROW_H - 1, SLOT);
        g.m_280056_(this.f_96547_, team.name(), this.left + 14, y + 2, colour, false);
        small(g, Component.m_237110_("screen.bsp_teleport.band.team_line",
                        team.leader(), team.mates().size() + 1, online).getString(),
                this.left + 14, y + 10, MUTED);
        // The header box is 17px tall plus a 4px gap before the mates' rows.
        y += 21;
        int i = 0;
        listRows(g, y, bottom, team.mates().size());
        for (BandData.MateEntry m : team.mates()) {
            if (i++ < this.scroll) continue;
            if (y + ROW_H > bottom) break;
            boolean off = "off".equals(m.state());
            String state = switch (m.state()) {
                case "here" -> Component.m_237115_("screen.bsp_teleport.band.mate_here").getString();
                case "far" -> Component.m_237110_("screen.bsp_teleport.band.mate_on", m.server()).getString();
                default -> m.seen().isEmpty() ? Component.m_237115_("screen.bsp_teleport.band.mate_offline").getString()
                        : Component.m_237110_("screen.bsp_teleport.band.mate_seen", m.seen()).getString();
            };
            if (m.nearRaid()) state += "  " + Component.m_237110_(
                    "screen.bsp_teleport.band.steal_near", data.raidDistance()).getString();
            // Sub-line: violet on another server, green on this one.
            int subColour = "far".equals(m.state()) ? VIO : "here".equals(m.state()) ? OK : MUTED;
            row(g, y, m.name(), state, off ? MUTED : m.nearRaid() ? BAD : TEXT,
                    m.nearRaid() ? BAD : subColour);
            if (m.leader()) small(g, Component.m_237115_("screen.bsp_teleport.band.leader").getString(),
                    this.left + 14 + this.f_96547_.m_92895_(m.name()) + 4, y + KEY_Y + 1, GOLD);
            // Offline mates get no key; raid danger outranks reach.
            if (off) { y += STEP; continue; }
            if (m.nearRaid()) button(g, this.left + W - 10, y + KEY_Y,
                    Component.m_237115_("screen.bsp_teleport.band.raid_key").getString(), BAD, BAD, null);
            else if (!m.reachable()) button(g, this.left + W - 10, y + KEY_Y,
                    Component.m_237115_("screen.bsp_teleport.band.far").getString(), DIM, MUTED, null);
            else {
                int keyColour = "far".equals(m.state()) ? VIO : TQ;
                button(g, this.left + W - 10, y + KEY_Y, Component.m_237115_("screen.bsp_teleport.band.go").getString(),
                        keyColour, keyColour, () -> go(BandAction.TEAM_GO, m.uuid()));
            }
            y += STEP;
        }
    }

    /** The two-up switch between the player's team and its allies. */
    private int drawTeamSwitch(GuiGraphics g, int y, String alliance) {
        // (248 - 20 - 2) / 2 = 113px per half.
        int w = (W - 20 - 2) / 2; // two halves with a 2px gap, inside the rows' margins
        String[] labels = { Component.m_237115_("screen.bsp_teleport.band.my_team").getString(),
                Component.m_237110_("screen.bsp_teleport.band.allies", alliance).getString() };
        for (int i = 0; i < 2; i++) {
            int x = this.left + 10 + i * (w + 2);
            // The open side lights up, like a tab.
            boolean on = (i == 1) == this.allySide;
            g.m_280509_(x, y, x + w, y + 13, on ? TQ : DIM);
            g.m_280509_(x + 1, y + 1, x + w - 1, y + 12, SLOT);
            String label = clip(labels[i].toUpperCase(), w - 8);
            small(g, label, x + (w - (int) (this.f_96547_.m_92895_(label) * 0.75F)) / 2, y + 4,
                    on ? TQ : MUTED);
            boolean side = i == 1;
            this.hits.add(new Hit(x, y, w, 13, () -> {
                // Tapping the side already open leaves the scroll where it is.
                if (this.allySide != side) { this.allySide = side; this.scroll = 0; }
            }));
        }
        return y + 13 + 4;
    }

    private void drawAllies(GuiGraphics g, int y, int bottom, List<BandData.AllyEntry> allies) {
        if (allies.isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.band.no_allies").getString(), this.left + 10, y + 2, MUTED);
            return;
        }
        int i = 0;
        listRows(g, y, bottom, allies.size());
        for (BandData.AllyEntry a : allies) {
            if (i++ < this.scroll) continue;
            if (y + ROW_H > bottom) break;
            // Sub-line: where the ally is, then its dimension and coordinates when online, then raid proximity.
            boolean off = "off".equals(a.state());
            String sub = switch (a.state()) {
                case "here" -> Component.m_237115_("screen.bsp_teleport.band.mate_here").getString();
                case "far" -> Component.m_237110_("screen.bsp_teleport.band.mate_on", a.server()).getString();
                default -> a.seen().isEmpty() ? Component.m_237115_("screen.bsp_teleport.band.mate_offline").getString()
                        : Component.m_237110_("screen.bsp_teleport.band.mate_seen", a.seen()).getString();
            };
            if (!off && !a.dimension().isEmpty()) sub += "  " + dimensionName(a.dimension());
            if (!off && !a.coords().isEmpty())
                sub += "  " + (this.hideCoords
                        ? Component.m_237115_("screen.bsp_teleport.coords_hidden").getString() : a.coords());
            if (a.nearRaid()) sub += "  " + Component.m_237110_(
                    "screen.bsp_teleport.band.steal_near", data.raidDistance()).getString();
            // Offline allies get no key; raid danger outranks reach.
            String key = off ? null : Component.m_237115_(a.nearRaid() ? "screen.bsp_teleport.band.raid_key"
                    : !a.reachable() ? "screen.bsp_teleport.band.far" : "screen.bsp_teleport.band.ask").getString();
            // Text ends where the key begins.
            int textRight = (key == null ? this.left + W - 10 : this.left + W - 10 - keyW(key)) - 4;
            int textW = textRight - (this.left + 14);
            int subColour = "far".equals(a.state()) ? VIO : "here".equals(a.state()) ? OK : MUTED;
            row(g, y, a.name(), sub, off ? MUTED : a.nearRaid() ? BAD : TEXT,
                    a.nearRaid() ? BAD : subColour, textRight);
            // The ally's team name in its colour after the name, when there is room for it.
            int relationX = this.left + 14
                    + Math.min(this.f_96547_.m_92895_(a.name()), textW) + 4;
            // The name is measured no wider than the text room, because row truncates it to that
            // room, so the team name starts after the name as actually drawn.
            int relationW = textRight - relationX;
            // The team name is drawn only when more than 16px remain before the key.
            if (relationW > 16) small(g, clip(a.teamName(), relationW), relationX, y + KEY_Y + 1,
                    0xff000000 | a.colour());
            if (key == null) { y += STEP; continue; }
            if (a.nearRaid()) button(g, this.left + W - 10, y + KEY_Y, key, BAD, BAD, null);
            else if (!a.reachable()) button(g, this.left + W - 10, y + KEY_Y, key, DIM, MUTED, null);
            else button(g, this.left + W - 10, y + KEY_Y, key, GOLD, GOLD, () -> go(BandAction.ALLY_ASK, a.uuid()));
            y += STEP;
        }
    }

    /** A world id as a player reads it: without the namespace, underscores as spaces. */
    private static String dimensionName(String id) {
        int colon = id.indexOf(':');
        return (colon >= 0 ? id.substring(colon + 1) : id).replace('_', ' ');
    }

    private void drawMore(GuiGraphics g, int y, int bottom) {
        int x = this.left + 10;
        // Spawn, with its cost when it has one.
        String spawn = Component.m_237115_("screen.bsp_teleport.band.spawn").getString();
        if (data.spawnCost() > 0) {
            spawn += "  " + (data.spawnPieces()
                    ? Component.m_237110_("screen.bsp_teleport.band.pieces",
                            String.format(Locale.ROOT, "%,d", data.spawnCost()))
                    : Component.m_237110_("screen.bsp_teleport.band.coins", data.spawnCost())).getString();
        }
        int spawnEdge = !data.hasSpawn() ? DIM : data.spawnCost() > 0 ? GOLD : TQ;
        y = wide(g, x, y, spawn, spawnEdge,
                !data.hasSpawn() ? MUTED : data.spawnCost() > 0 && !data.spawnAfford() ? MUTED : spawnEdge,
                data.hasSpawn() ? () -> go(BandAction.SPAWN, "") : null);
        y = wide(g, x, y, Component.m_237115_("screen.bsp_teleport.band.back").getString(),
                data.hasBack() ? TQ : DIM,
                data.hasBack() ? () -> go(BandAction.BACK, "") : null);
        // Random teleport: here first, then other servers while room remains for the keys below.
        int reserve = 20 + (data.skipCoins() > 0 && data.cooldownLeft() > 0 ? 16 : 0);
        if (data.rtpServers().contains(data.server())) {
            y = wide(g, x, y, Component.m_237115_("screen.bsp_teleport.band.rtp_here").getString(),
                    TQ, () -> go(BandAction.RTP, ""));
        }
        for (String server : data.rtpServers()) {
            if (server.equals(data.server())) continue;
            // This is a break, not a continue, so once room runs out the remaining servers are
            // left out. The reserve is 20px for the 4px gap and the 16px ignore toggle, plus 16px
            // more when the skip-cooldown key will show. The random teleport here is always drawn.
            if (y + 16 > bottom - reserve) break;
            y = wide(g, x, y,
                    Component.m_237110_("screen.bsp_teleport.band.rtp_on", server).getString(),
                    VIO, () -> go(BandAction.RTP, server));
        }
        y += 4; // the gap between the travel keys and the toggles
        y = wide(g, x, y,
                Component.m_237115_(data.ignoring()
                        ? "screen.bsp_teleport.band.ignore_on" : "screen.bsp_teleport.band.ignore_off").getString(),
                data.ignoring() ? GOLD : DIM, () -> send(BandAction.TOGGLE_IGNORE, ""));
        // Paying coin to skip the cooldown, while one runs.
        if (data.skipCoins() > 0 && data.cooldownLeft() > 0 && y + 16 <= bottom) {
            y = wide(g, x, y,
                    Component.m_237110_("screen.bsp_teleport.band.tpnow", data.skipCoins()).getString(),
                    GOLD, () -> go(BandAction.TPNOW, ""));
        }
        // Access per server, one line each, while they fit.
        if (data.accessOn() && y + 2 + 9 + 14 <= bottom) { // header plus at least one line
            // This was checked above as a 2px gap, a 9px header and one 14px line. Access lines
            // after the first stop when the next one would pass the bottom.
            y += 2;
            small(g, Component.m_237115_("screen.bsp_teleport.band.access").getString().toUpperCase(),
                    x, y, MUTED);
            y += 9;
            for (BandData.AccessEntry a : data.access()) {
                if (y + 14 > bottom) break;
                boolean token = a.token() > 0;
                String state = switch (a.state()) {
                    case "main" -> Component.m_237115_("screen.bsp_teleport.band.access_main").getString();
                    case "full" -> Component.m_237115_("screen.bsp_teleport.band.access_full").getString();
                    case "rent" -> Component.m_237110_("screen.bsp_teleport.band.access_rent",
                            a.left()).getString();
                    default -> Component.m_237110_("screen.bsp_teleport.band.access_none",
                            token ? "Access Token " + TokenAssignment.roman(a.token()) : "-")
                            .getString();
                };
                // MAIN gold, FULL accent, RENT violet, anything else dim.
                int colour = switch (a.state()) {
                    case "main"  -> GOLD;
                    case "full"  -> TQ;
                    case "rent"  -> VIO;
                    default      -> DIM;
                };
                // The server's line, with its token item beside it.
                g.m_280509_(x, y, x + W - 20, y + 12, colour);
                g.m_280509_(x + 1, y + 1, x + W - 21, y + 11, SLOT);
                // The item is drawn at 0.6 scale inside the 12px line, and the text starts 16px in
                // to clear it.
                if (token) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(x + 2, y + 1, 0.0F);
                    g.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
                    // Token numbers start at 1, so token n uses entry n - 1 of ACCESS_TOKENS. This
                    // is reached only when the token is above zero.
                    g.m_280480_(new ItemStack(ModItems.ACCESS_TOKENS[a.token() - 1].get()), 0, 0);
                    g.m_280168_().m_85849_();
                }
                String line = a.server() + "  " + state;
                small(g, line, x + 16, y + 3, colour == DIM ? MUTED : colour);
                y += 14;
            }
            // With no MAIN server, a key to choose one.
            if (data.access().stream().noneMatch(a -> "main".equals(a.state())) && !data.access().isEmpty()
                    && y + 16 <= bottom) {
                y = wide(g, x, y, Component.m_237115_("screen.bsp_teleport.band.choose_main").getString(),
                        GOLD, () -> go(BandAction.ACCESS_CHOOSE, ""));
            }
            // The access HUD layout, cycled in place.
            if (y + 14 <= bottom) {
                // The translation key is built from the current layout value, so each layout
                // ClientConfig can return needs a matching key.
                String layout = Component.m_237115_("screen.bsp_teleport.band.hud_" + ClientConfig.accessHud()).getString();
                wide(g, x, y, Component.m_237110_("screen.bsp_teleport.band.hud", layout).getString(),
                        VIO, ClientConfig::cycleAccessHud);
            }
        }
    }

    /** The Map tab: the map once its data is here, and a wait line until then. */
    private void drawMap(GuiGraphics g, int y, int bottom) {
        if (this.map == null) {
            small(g, Component.m_237115_("screen.bsp_teleport.band.map_loading").getString(),
                    this.left + 10, y + 2, MUTED);
            return;
        }
        run(g, MapView.map(this.map, this.mapSel, mapTokens(), new MapView.Rect(this.left + 10, y, 228, bottom - y),
                this.f_96547_::m_92895_, BandScreen::words));
    }

    /** The Map tab's footer, laid out by MapView. */
    private void drawMapFooter(GuiGraphics g, int y) {
        run(g, MapView.footer(this.map, this.mapSel, mapTokens(), new MapView.Rect(this.left + 10, y, 228, 16),
                this.f_96547_::m_92895_, BandScreen::words));
    }

    /** A translation key resolved into this client's language. */
    private static String words(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /**
     * The token each server would need, for the servers the player has no access to, keyed
     * case-insensitively. Empty when access is off.
     */
    private Map<String, String> mapTokens() {
        // Case-insensitive ordering means a lookup by server name matches regardless of case. If
        // two entries differ only in case, the later one replaces the earlier.
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (!data.accessOn()) return out;
        for (BandData.AccessEntry a : data.access()) {
            // Only servers with no access appear. A server with no token listed maps to "-".
            if ("none".equals(a.state()))
                out.put(a.server(), a.token() > 0 ? "Token " + TokenAssignment.roman(a.token())
                        : "-");
        }
        return out;
    }

    /** Draws the ops MapView produced and registers its hit areas. */
    private void run(GuiGraphics g, List<MapView.Op> ops) {
        for (MapView.Op op : ops) {
            if (op instanceof MapView.Box b) {
                MapView.Rect r = b.r();
                g.m_280509_(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), b.edge());
                g.m_280509_(r.x() + 1, r.y() + 1, r.x() + r.w() - 1, r.y() + r.h() - 1, b.fill());
            } else if (op instanceof MapView.Fill f) {
                MapView.Rect r = f.r();
                g.m_280509_(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), f.argb());
            } else if (op instanceof MapView.Fade fade) {
                MapView.Rect r = fade.r();
                // Sides 0 and 2 fade along the height: side 0 is strongest at the bottom row and
                // side 2 at the top. Side 1 fades along the width from the left, and any other
                // side from the right.
                boolean across = fade.side() == 0 || fade.side() == 2;
                int d = across ? r.h() : r.w();
                // Each pass draws one 1px line. The multiply and divide bind tighter than the
                // shift, so the alpha is FADE * (d - i) / d, placed in the top byte and ORed with
                // the colour. For d = 10 this runs 140, 126, ... 14. The colour's own top byte
                // must be zero, or it merges into the alpha.
                for (int i = 0; i < d; i++) {
                    // strongest at the side's edge, fading inward
                    int a = FADE * (d - i) / d << 24 | fade.rgb();
                    switch (fade.side()) {
                        case 0 -> g.m_280509_(r.x(), r.y() + r.h() - 1 - i,
                                r.x() + r.w(), r.y() + r.h() - i, a);
                        case 1 -> g.m_280509_(r.x() + i, r.y(), r.x() + i + 1, r.y() + r.h(), a);
                        case 2 -> g.m_280509_(r.x(), r.y() + i, r.x() + r.w(), r.y() + i + 1, a);
                        default -> g.m_280509_(r.x() + r.w() - 1 - i, r.y(),
                                r.x() + r.w() - i, r.y() + r.h(), a);
                    }
                }
            } else if (op instanceof MapView.Label l) {
                if (l.up()) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(l.x(), l.y(), 0.0F);
                    g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-90.0F));
                    small(g, l.text(), 0, 0, l.colour());
                    g.m_280168_().m_85849_();
                } else small(g, l.text(), l.x(), l.y(), l.colour());
            } else if (op instanceof MapView.Dash d) {
                dashed(g, d.x1(), d.y1(), d.x2(), d.y2(), d.colour());
            } else if (op instanceof MapView.Hit h) {
                MapView.Rect r = h.r();
                String server = h.server();
                // Tapping the selected server clears the selection; tapping any other server
                // selects that one.
                this.hits.add(new Hit(r.x(), r.y(), r.w(), r.h(), () -> {
                    this.mapSel = server.equals(this.mapSel) ? null : server; // a second tap lets go
                }));
            }
        }
    }

    /** A dashed line, pixel by pixel: three on, two off. */
    private static void dashed(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        // The step count is the larger of the two spans, so each step moves at most one pixel on
        // either axis. A zero-length line draws its single point, and the n == 0 checks avoid
        // dividing by zero.
        int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= n; i++) {
            // Positions 0 to 2 of every five are drawn and 3 to 4 skipped, giving three on and two
            // off, measured from the start point.
            if (i % 5 >= 3) continue;
            int x = n == 0 ? x1 : x1 + (x2 - x1) * i / n;
            int y = n == 0 ? y1 : y1 + (y2 - y1) * i / n;
            g.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    /** The footer: cooldown, slots, the next extra-homes level, and Swift. */
    private void drawFooter(GuiGraphics g) {
        int y = this.top + H - FOOT_H + 4;
        g.m_280509_(this.left + 10, y - 3, this.left + W - 10, y - 2, DIM);
        if (this.tab == Tab.MAP) { drawMapFooter(g, y); return; }
        String cd = data.cooldownLeft() > 0
                ? Component.m_237110_("screen.bsp_teleport.band.cooldown", data.cooldownLeft()).getString()
                : Component.m_237115_("screen.bsp_teleport.band.ready").getString();
        small(g, cd, this.left + 10, y, data.cooldownLeft() > 0 ? BAD : OK);

        String slots = Component.m_237110_("screen.bsp_teleport.band.slots", data.used(), data.slots()).getString();
        small(g, slots, this.left + 10, y + 9, data.used() > data.slots() ? BAD : TEXT);

        // The next extra-homes level, under the Swift line.
        String next = data.extraHomesLevel() >= 3
                ? Component.m_237115_("screen.bsp_teleport.band.slots_max").getString()
                : Component.m_237110_("screen.bsp_teleport.band.next_slot", data.extraHomesLevel() + 1).getString();
        small(g, clip(next, 138), this.left + 100, y + 9, MUTED);

        if (data.swiftLevel() > 0) {
            small(g, clip(Component.m_237110_("screen.bsp_teleport.band.swift",
                    data.swiftLevel(), data.swiftLevel() * 25).getString(), 138),
                    this.left + 100, y, MUTED);
        }
    }

    /**
     * A data row: border plus fill, name and sub-line, with no click target of its own; the row's keys
     * are drawn separately.
     */
    private void row(GuiGraphics g, int y, String name, String sub, int nameColour, int subColour) {
        row(g, y, name, sub, nameColour, subColour, this.left + W - 14);
    }

    /** {@link #row} with the text ending at {@code textRight}, where the row's keys begin. */
    private void row(GuiGraphics g, int y, String name, String sub, int nameColour, int subColour, int textRight) {
        g.m_280509_(this.left + 10, y, this.left + W - 10, y + ROW_H, DIM);
        // The fill is inset 1px on every side, so the DIM fill behind it shows as the border.
        g.m_280509_(this.left + 11, y + 1, this.left + W - 11, y + ROW_H - 1, SLOT);
        // Home and warp rows carry an icon at the left; text starts clear of it.
        boolean withIcon = this.tab == Tab.HOMES || this.tab == Tab.WARPS;
        // Icon rows start text at 32px, clear of the 18px icon hit at 12px; other rows start at
        // 14px.
        int tx = withIcon ? this.left + 32 : this.left + 14;
        // Clip a long name so it can't collide with the action keys.
        int room = Math.max(10, textRight - tx);
        // Characters are removed until the name fits, but never below three. Two more are then
        // replaced by "..", so a cut name keeps at least one character plus "..".
        String shown = name;
        while (shown.length() > 3 && this.f_96547_.m_92895_(shown) > room) shown = shown.substring(0, shown.length() - 1);
        g.m_280056_(this.f_96547_, shown.length() < name.length() ? shown.substring(0, Math.max(1, shown.length() - 2)) + ".." : name, tx, y + NAME_Y, nameColour, false);
        small(g, clip(sub, room), tx, y + SUB_Y, subColour);
    }

    /** A 1px frame around a row, used for closed warps. */
    private void outline(GuiGraphics g, int y, int colour) {
        g.m_280509_(this.left + 10, y, this.left + W - 10, y + 1, colour);
        g.m_280509_(this.left + 10, y + ROW_H - 1, this.left + W - 10, y + ROW_H, colour);
        g.m_280509_(this.left + 10, y, this.left + 11, y + ROW_H, colour);
        g.m_280509_(this.left + W - 11, y, this.left + W - 10, y + ROW_H, colour);
    }

    /** A key's width at the small text's scale, matching {@link #button}. */
    private int keyW(String label) { return (int) (this.f_96547_.m_92895_(label.toUpperCase()) * 0.75F) + 8; }

    /** Truncates full-size text to a pixel width, with an ellipsis. */
    private String clipFull(String text, int maxWidth) {
        // The ellipsis is counted in the width test. Cutting stops at three characters, so a very
        // narrow width can still be overrun.
        if (this.f_96547_.m_92895_(text) <= maxWidth) return text;
        while (text.length() > 3 && this.f_96547_.m_92895_(text + "...") > maxWidth) text = text.substring(0, text.length() - 1);
        return text + "...";
    }

    /** Truncates small text so it can't run off the panel. */
    private String clip(String text, int maxWidth) {
        // Widths are scaled by 0.75 because small draws at that scale.
        if (this.f_96547_.m_92895_(text) * 0.75F <= maxWidth) return text;
        while (text.length() > 3 && this.f_96547_.m_92895_(text + "...") * 0.75F > maxWidth) text = text.substring(0, text.length() - 1);
        return text + "...";
    }

    /** A row's icon at the left edge, from {@link Icons} with a fallback item. */
    private void icon(GuiGraphics g, int y, String icon, String fallback, @Nullable Runnable onClick) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.left + 13, y + 1, 0.0F);
        // A 16px item at 0.9375 scale draws 15px wide, fitting inside the 17px row.
        g.m_280168_().m_85841_(0.9375F, 0.9375F, 1.0F);
        g.m_280480_(Icons.stack(icon, fallback), 0, 0);
        g.m_280168_().m_85849_();
        // Clickable icons (a home's) register a hit over the square; the warp icon is display-only.
        if (onClick != null) this.hits.add(new Hit(this.left + 12, y, 18, ROW_H, onClick));
    }

    /**
     * How many rows fit in the list region at the 18px stride, clamping the scroll offset, and a 2px
     * scroll track at the right wall when something is scrolled off.
     */
    private void listRows(GuiGraphics g, int y, int bottom, int count) {
        // A row takes 17px plus a 1px gap, but the last row needs no gap, so n rows fill n * 18 -
        // 1 pixels. Adding one before the division counts that. For example, 107px of height gives
        // (107 + 1) / 18 = 6 rows. At least one row is always reported, even when the region is
        // shorter than a row.
        int fit = Math.max(1, (bottom - y + 1) / STEP);
        this.fitRows = fit;
        // When count is below fit, count minus fit is negative, and the outer max keeps the offset
        // at 0. This also pulls back an offset left too high after the list shrank in a fresh
        // snapshot.
        this.scroll = Math.max(0, Math.min(this.scroll, count - fit));
        // Returning here when everything fits also keeps the thumb arithmetic below from dividing
        // by count - fit when that is zero.
        if (count <= fit) return;
        int h = fit * STEP - 1;
        int x = this.left + W - 7;
        g.m_280509_(x, y, x + 2, y + h, DIM);
        // The thumb's length is proportional to the share of rows visible, and never shorter than
        // 6px. For example, h = 107 with 6 of 12 rows showing gives a 53px thumb.
        int th = Math.max(6, h * fit / count);
        // The thumb moves through the track's free length as the offset goes from 0 to count -
        // fit. Continuing the example, offset 3 of 6 puts it (107 - 53) * 3 / 6 = 27px down.
        int ty = y + (h - th) * this.scroll / (count - fit);
        g.m_280509_(x, ty, x + 2, ty + th, TQ);
    }

    /**
     * A small full-border button whose right edge is at {@code rightX}, twelve pixels tall.
     *
     * @return the x it starts at, to stack the next key to its left
     */
    private int button(GuiGraphics g, int rightX, int y, String label, int border, int colour, @Nullable Runnable action) {
        // keyW repeats this formula. Layouts measured with keyW line up only while the two agree.
        int w = (int) (this.f_96547_.m_92895_(label.toUpperCase()) * 0.75F) + 8;
        int x = rightX - w;
        g.m_280509_(x, y, x + w, y + 12, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
        small(g, label.toUpperCase(), x + 4, y + 3, colour);
        // Only keys with an action become clickable.
        if (action != null) this.hits.add(new Hit(x, y, w, 12, action));
        return x;
    }

    /**
     * A full-width button with a left-aligned label, 14px tall.
     *
     * @return the y for the next button
     */
    private int wide(GuiGraphics g, int x, int y, String label, int colour, @Nullable Runnable action) {
        // A dim border gets muted text; any other colour is used for both.
        return wide(g, x, y, label, colour, colour == DIM ? MUTED : colour, action);
    }

    /** {@link #wide} with separate border and text colours. */
    private int wide(GuiGraphics g, int x, int y, String label, int colour, int textColour, @Nullable Runnable action) {
        // This spans the panel less its 10px margins, 228px.
        int w = W - 20;
        g.m_280509_(x, y, x + w, y + 14, colour);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 13, SLOT);
        g.m_280056_(this.f_96547_, clipFull(label, w - 10), x + 5, y + 3, textColour, false);
        if (action != null) this.hits.add(new Hit(x, y, w, 14, action));
        // Each wide key is 14px tall plus a 2px gap, so the next one starts 16px lower.
        return y + 16;
    }

    private void small(GuiGraphics g, String text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        // Small text is drawn at 0.75 of full size about its own top-left corner.
        g.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
        g.m_280056_(this.f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /**
     * The location sub-line: the server when it is not this one, the world, and the coordinates unless
     * the server hides them.
     */
    private String where(String server, String world, int x, int y, int z) {
        // Drop the minecraft namespace; a modded world keeps its full id.
        String w = world.startsWith("minecraft:") ? world.substring(10) : world;
        // The server appears only when it differs from the player's own.
        String s = (server.equals(data.server()) ? "" : server + "  ");
        return s + w + "  " + (this.hideCoords ? Component.m_237115_("screen.bsp_teleport.coords_hidden").getString() : (x + ", " + y + ", " + z));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Clicks arrive in real pixels; hits are in panel-local (unscaled) coordinates.
        mx /= this.scale;
        // Hits are recorded in the scaled canvas, so both axes are divided by the same scale that
        // drawing used.
        my /= this.scale;
        if (button == 0) {
            // Hits are tested in the order they were registered, and the first that contains the
            // point runs alone. Only the left button triggers them.
            for (Hit h : this.hits) {
                if (h.contains(mx, my)) {
                    // An action may rebuild state, but the hit list is left alone until the next
                    // frame redraws it.
                    h.action().run();
                    return true;
                }
            }
        }
        // The confirmation panel is modal: while it's up, nothing behind it gets the click.
        if (this.confirm != null) return true;
        // The widgets receive the already-scaled position.
        return super.m_6375_(mx, my, button);
    }

    // The name field reads mouse coordinates too; undo the scale so it stays consistent.
    @Override
    public boolean m_6348_(double mx, double my, int button) { return super.m_6348_(mx / this.scale, my / this.scale, button); }
    /**
     * Drag deltas are scaled along with the position.
     */
    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) { return super.m_7979_(mx / this.scale, my / this.scale, button, dx / this.scale, dy / this.scale); }
    @Override
    public void m_94757_(double mx, double my) { super.m_94757_(mx / this.scale, my / this.scale); }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Modal, like the click: nothing behind the confirmation scrolls.
        if (this.confirm != null) return true;
        int count = switch (this.tab) {
            case HOMES -> data.homes().size();
            case WARPS -> data.warps().size();
            case PLAYERS -> data.players().size();
            case TEAM -> data.team() == null ? 0
                    : this.allySide ? data.team().allies().size() : data.team().mates().size();
            // Pages without a scrolled list hold the offset at 0.
            case MAP, MORE, ADMIN -> 0;
        };
        // Wheel up (a positive delta) lowers the offset by one row, whatever the delta's size. The
        // offset stays within 0 to count minus fitRows; for example, 10 rows with 6 fitting allows
        // 0 to 4. When fewer rows than fit, the upper bound goes negative and the outer max holds
        // the offset at 0. fitRows comes from the last frame drawn.
        this.scroll = Math.max(0, Math.min(count - this.fitRows, this.scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_86600_() {
        // The super call's work comes before the poll, every tick, on every tab.
        super.m_86600_();
        // The team tab asks for fresh data every TEAM_POLL_TICKS ticks while open.
        if (this.tab == Tab.TEAM && ++this.teamTicks >= TEAM_POLL_TICKS) {
            // At 20 ticks a second, TEAM_POLL_TICKS is a refresh every five seconds while the team
            // tab is open.
            this.teamTicks = 0;
            send(BandAction.TEAM_REFRESH, "");
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape gives up the Set Home question before it closes the screen.
        if (this.confirm == null && this.setAsk != null && key == 256) { keepHome(); return true; }
        // The confirmation panel is modal: Escape cancels it and Enter is swallowed.
        if (this.confirm != null) {
            // Escape closes only the question, not the screen.
            if (key == 256) { this.confirm = null; return true; }
            // Both Enter keys are swallowed, so neither reaches the name field behind the panel.
            if (key == 257 || key == 335) return true;
        }
        // Enter in the name field sets the home.
        if (this.setAsk == null && this.nameBox.m_93696_() && key == 257) { setHomeHere(); return true; }
        // The band key or the inventory key closes the screen; while typing, letters close nothing.
        if (!this.nameBox.m_93696_()
                && (BandClient.OPEN_KEY.m_90832_(key, scan)
                || this.f_96541_.f_91066_.f_92092_.m_90832_(key, scan))) {
            // Closing uses the same path as the go keys.
            m_7379_();
            return true;
        }
        // Unhandled keys, including Escape with nothing pending, go to the base screen.
        return super.m_7933_(key, scan, mods);
    }
}
