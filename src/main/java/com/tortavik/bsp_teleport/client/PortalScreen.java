/*
 * Draws and runs the portal settings screen on the client. Everything is laid out on a fixed 440
 * by 270 canvas that is scaled to the window, with four tabs: destinations, look, door behaviour
 * and access rules. Each frame rebuilds the list of clickable regions as it draws, and mouse input
 * is divided by the same scale and tested against that list, so only controls drawn in the last
 * frame can be clicked. Every value shown comes from the current PortalScreenData record. Edits go
 * out as a PortalScreenAction with a string argument, and the screen waits for a new record
 * instead of changing its own copy. Three edit boxes are shared by all tabs, and the boxesFilled
 * flag decides when a tab reloads their text.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.OpenHours;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.compat.ServerUtilities;
import com.tortavik.bsp_teleport.portal.PortalColour;
import com.tortavik.bsp_teleport.portal.PortalScreenAction;
import com.tortavik.bsp_teleport.portal.PortalScreenData;
import com.tortavik.bsp_teleport.portal.PortalStatus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The portal screen.
 *
 * Everything renders into one fixed virtual canvas which the whole UI is laid out in,
 * then scales up to fit the window.
 *
 * <p>Every value the screen needs arrives in a {@link PortalScreenData} snapshot, so an
 * update only swaps that record. Edits go back to the server as {@link PortalScreenAction}s.
 */
public class PortalScreen extends Screen {
    /** The canvas everything is laid out in; it is scaled up to fit, at any GUI scale. */
    private static final int W = 440;
    private static final int H = 270;
    /**
     * Each tab is drawn TAB_W wide with a 2 px gap, so the tab strip advances 64 px per tab.
     */
    private static final int TAB_W = 62;
    /**
     * Width of the left-hand picker column on the destination tab; the destination list starts 10
     * px to its right and takes the rest of the canvas.
     */
    private static final int COL_W = 200;

    // palette
    private static final int TQ = 0xFF19D3B0, BG = 0xF010151C, SLOT = 0xFF0C0E12,
            DIM = 0xFF2A2F3A, MUTED = 0xFF9AA3B5, TEXT = 0xFFE6EAF2, VIO = 0xFFB58CFF,
            GOLD = 0xFFFFD23A, BAD = 0xFFFF6B5C, OK = 0xFF8FE04A;

    /**
     * Declaration order is the left-to-right order of the tab strip, because the strip is drawn
     * from values().
     */
    private enum Tab { DESTINATION, LOOK, DOORS, ACCESS }

    /** A clickable region on the canvas. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * The bounds are half-open, so a point on the right or bottom edge belongs to the next
         * region and two touching regions never both match.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Only replaced whole, by update(); the screen never edits it, so every shown value reflects
     * the last record received.
     */
    private PortalScreenData data;
    /**
     * The selected tab is kept across update(); only a new screen instance starts again on
     * DESTINATION.
     */
    private Tab tab = Tab.DESTINATION;

    // form state, kept across the snapshot refreshes this screen receives
    private String pick = "";
    /**
     * Holds a warp name, a portal id or a server name, depending on the picked kind; empty means
     * nothing is picked, which keeps Add disabled for those kinds.
     */
    private String pickedTarget = "";
    /**
     * Index into data.dests() of the row whose label is being edited in box1, or -1 when no row is
     * being edited.
     */
    private int editing = -1;
    /** The label typed so far, kept while another tab uses the shared box; null when there is none. */
    private String labelTyped;
    /**
     * When empty, the doors tab follows data.mode(). A picked mode is shown at once, even before a
     * new record arrives; this matters for the clock modes, because picking them sends nothing.
     */
    private String modePick = "";
    private String ruleKind = "RANK";
    private boolean ruleConsume;
    /**
     * Index of the first picker row shown on the destination tab. It is reset to 0 when the kind
     * or the tab changes, and clamped by the scroll handler.
     */
    private int scroll;

    // layout and clickable regions
    private int left, top;
    /**
     * Canvas-to-screen factor. It is set in m_7856_, applied to the pose in m_88315_, and divided
     * out of every mouse coordinate in the input overrides.
     */
    private float scale = 1;
    /**
     * Rebuilt on every frame by the drawing code and read by m_6375_; a control that was not drawn
     * this frame has no entry and cannot be clicked.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * box1 serves as the destination label, the game-clock open time, the real-clock start and the
     * rule value. box2 serves as the arrival line, the game-clock close time, the real-clock end
     * and the rule count. Each tab repositions and shows them as needed.
     */
    private EditBox box1, box2, nameBox;
    /**
     * False means the next draw of the current tab must load its own text into the shared boxes.
     * Tab switches, kind and mode picks, and submitted forms clear it.
     */
    private boolean boxesFilled;
    /**
     * Read once at the start of each frame, so the destination list, portal details and footer
     * agree within that frame.
     */
    private boolean hideCoords;
    /**
     * The name most recently copied into nameBox, so a rename arriving in a new record refreshes
     * the box once instead of on every frame.
     */
    private String nameShown;

    public PortalScreen(PortalScreenData data) {
        super(Component.m_237115_("screen.bsp_teleport.portal.title"));
        this.data = data;
    }

    /**
     * Open or refresh. A changed snapshot for the portal already on screen only swaps the
     * record, so the edit boxes and form state survive an edit.
     */
    public static void show(PortalScreenData data) {
        Minecraft mc = Minecraft.m_91087_();
        // A record for the portal already open only swaps the data, so the tab, picks, scroll and
        // typed text survive. A record for any other position opens a fresh screen with default
        // form state.
        if (mc.f_91080_ instanceof PortalScreen open && open.data.pos().equals(data.pos())) {
            open.update(data);
        } else {
            mc.m_91152_(new PortalScreen(data));
        }
    }

    public void update(PortalScreenData data) {
        // Only the record changes here. Form fields such as pickedTarget or editing are left as
        // they are, even if the new record no longer lists that entry.
        this.data = data;
    }

    /**
     * Computes the scale and the canvas origin, then creates the three boxes. Example: with
     * f_96543_ 960 and f_96544_ 540, fit = min(1.96, 1.8) = 1.8. If the configured scale is
     * larger, scale becomes 1.8, giving sw 533 and sh 300, so left = 46 and top = 15.
     */
    @Override
    protected void m_7856_() {
        // The 0.9 factors leave a 5% margin on each side, so the canvas never fills the whole
        // window.
        float fit = (float) Math.min(f_96543_ * 0.9 / W, f_96544_ * 0.9 / H);
        // The configured scale is capped by the fit and then floored at 0.5. The floor wins, so on
        // a very small window the canvas can overflow.
        scale = Math.max(0.5f, Math.min(ClientConfig.screenScale(f_96543_, f_96544_, W, H), fit));
        // Window size expressed in canvas units; the canvas is centred inside it, so left and top
        // can be negative when the floor of 0.5 applies.
        int sw = (int) (f_96543_ / scale), sh = (int) (f_96544_ / scale);
        left = (sw - W) / 2;
        top = (sh - H) / 2;

        // The positions given here are only starting values; each tab moves and resizes the boxes
        // every frame before they are shown.
        box1 = new EditBox(f_96547_, left + 10, top + 60, 100, 14, Component.m_237113_("a"));
        box1.m_94199_(64);
        m_142416_(box1);
        box2 = new EditBox(f_96547_, left + 10, top + 80, 100, 14, Component.m_237113_("b"));
        box2.m_94199_(64);
        m_142416_(box2);
        nameBox = new EditBox(f_96547_, left + 44, top + 47, 170, 14, Component.m_237113_("name"));
        nameBox.m_94199_(32);
        m_142416_(nameBox);
        // Clearing both markers makes the next frame reload the name and the current tab's box
        // text into the newly created boxes.
        nameShown = null;
        boxesFilled = false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Every edit goes out tagged with this portal's position; nothing in data changes until the
     * server answers with a new record.
     */
    private void send(PortalScreenAction action, String argument) {
        ClientNet.sendPortal(data.pos(), action, argument);
    }

    /**
     * Read-only records draw values as gold text and add no click regions for edits, although tab,
     * pick and scroll controls stay usable.
     */
    private boolean ro() {
        return data.readOnly();
    }

    /** The destination picker's current kind, WARP until one is picked. */
    private String currentPick() {
        return pick.isEmpty() ? "WARP" : pick;
    }

    private String currentMode() {
        // Falls back to the mode in the current record whenever no mode has been picked on the
        // doors tab.
        return modePick.isEmpty() ? data.mode() : modePick;
    }

    // -----------------------------------------------------------------------
    // drawing
    // -----------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // whether coordinates are hidden right now
        hideCoords = ServerUtilities.hidesNow("bsp_teleport:portal_coordinates");
        // The background is drawn before the pose is scaled, so it covers the real window and not
        // only the canvas.
        m_280273_(g);

        // Everything from here to the pop is in canvas units, with the origin kept at the window
        // corner and left/top giving the offset.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Regions are rebuilt by the drawing below, so the click list always matches what is on
        // screen.
        hits.clear();
        // All three boxes start hidden on each frame; only the code for the current tab, and the
        // current mode or kind, turns any back on.
        box1.f_93624_ = box2.f_93624_ = nameBox.f_93624_ = false;

        // the shell
        g.m_280509_(left - 1, top - 1, left + W + 1, top + H + 1, VIO);
        g.m_280509_(left, top, left + W, top + H, BG);
        g.m_280056_(f_96547_, f_96539_.getString().toUpperCase(), left + 10, top + 8, VIO, false);

        // subtitle
        String subtitle = data.name() + ".  " + Component.m_237115_(ro()
                        ? "screen.bsp_teleport.portal.readonly"
                        : "screen.bsp_teleport.portal.help").getString();
        // Gold marks read-only; the subtitle is clipped to the canvas width less 10 px padding
        // each side.
        small(g, clip(subtitle, W - 20), left + 10, top + 19, ro() ? GOLD : MUTED);

        // tabs
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            // Tabs are right-aligned. With four tabs, tab 0 starts at left+174 and tab 3 at
            // left+366, ending at left+428, 10 px from the right edge.
            int tx = left + W - 10 - (tabs.length - i) * (TAB_W + 2);
            boolean on = tabs[i] == tab;
            g.m_280509_(tx, top + 5, tx + TAB_W, top + 18, on ? VIO : DIM);
            g.m_280509_(tx + 1, top + 6, tx + TAB_W - 1, top + 17, SLOT);
            String label = Component.m_237115_(
                    "screen.bsp_teleport.portal.tab." + tabs[i].name().toLowerCase())
                    .getString().toUpperCase();
            // Centres the three-quarter-size label: its font width times 0.75 is taken from TAB_W
            // and the rest split evenly.
            small(g, label, tx + (TAB_W - (int) (f_96547_.m_92895_(label) * 0.75f)) / 2, top + 8,
                    on ? VIO : MUTED);
            Tab t = tabs[i];
            hits.add(new Hit(tx, top + 5, TAB_W, 13, () -> {
                // Leaving the destination tab mid-edit keeps the typed label, because the next tab
                // may put its own text into box1.
                if (tab == Tab.DESTINATION && editing >= 0) labelTyped = box1.m_94155_();
                tab = t;
                scroll = 0;
                // The tab being entered reloads its box text on its first draw.
                boxesFilled = false;
            }));
        }

        // Status, tab body and footer are drawn in that order. Regions are tested in insertion
        // order, so tabs, added earlier, win any overlap.
        drawStatus(g);
        switch (tab) {
            case DESTINATION -> drawDestination(g);
            case LOOK -> drawLook(g);
            case DOORS -> drawDoors(g);
            case ACCESS -> drawAccess(g);
        }
        drawFooter(g);

        // The parent draws the added widgets, including the boxes, inside the scaled pose; the
        // mouse is divided by scale so hover tests use canvas units.
        super.m_88315_(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
        g.m_280168_().m_85849_();
    }

    private void drawStatus(GuiGraphics g) {
        PortalStatus status;
        try {
            // A status string the enum does not know is shown as NO_FRAME, instead of letting
            // valueOf's exception end the frame.
            status = PortalStatus.valueOf(data.status());
        } catch (IllegalArgumentException unknown) {
            status = PortalStatus.NO_FRAME;
        }
        // TOO_BIG is the one status whose text takes arguments, the size limits from the record.
        String line = status == PortalStatus.TOO_BIG
                ? Component.m_237110_(status.key(), data.maxSize(), data.maxOpening()).getString()
                : Component.m_237115_(status.key()).getString();
        // Door state is appended only for a ready portal whose doors are reported and are not
        // "open".
        if (status == PortalStatus.READY && !data.doors().isEmpty() && !"open".equals(data.doors())) {
            line += "  " + Component.m_237110_(
                    "screen.bsp_teleport.portal.doors_now", data.doors()).getString();
        }
        // Green for READY; otherwise gold when the status still counts the frame as fine, red when
        // it does not.
        int colour = status == PortalStatus.READY ? OK : status.frameOk() ? GOLD : BAD;
        g.m_280509_(left + 10, top + 28, left + W - 10, top + 41, colour);
        g.m_280509_(left + 11, top + 29, left + W - 11, top + 40, SLOT);
        small(g, clip(line.toUpperCase(), W - 30), left + 14, top + 32, colour);
    }

    /** Where you are being sent. */
    private void drawDestination(GuiGraphics g) {
        // Layout: name row at top+46, kind pills at top+66, picker and list from top+82, detail
        // strip at top+171, Add at top+195, switches at top+212 and top+230.
        int y = top + 46;
        drawNameRow(g, y);
        y += 20;

        // picker
        String cur = currentPick();
        int px = left + 10;
        // Order of the pills; the kind string doubles as the suffix of the label key and as the
        // first field of the DEST_ADD argument.
        for (String kind : new String[]{"WARP", "PORTAL_WARP", "PORTAL", "RANDOM", "POSITION", "BACK"}) {
            boolean on = kind.equals(cur);
            px = pill(g, px, y, Component.m_237115_(
                    "screen.bsp_teleport.portal.kind." + kind.toLowerCase()).getString(), on,
                    () -> {
                        // Changing kind clears the target, since a warp name, portal id and server
                        // name are not interchangeable.
                        pick = kind;
                        pickedTarget = "";
                        scroll = 0;
                    }) + 3;
        }
        y += 16;

        // The list column starts at left+220 and is 210 wide, ending 10 px before the canvas edge.
        int listX = left + 10 + COL_W + 10;
        int listW = W - 10 - (listX - left);
        // The two switch rows are anchored to the bottom, above the 42 px footer band, and
        // everything above works up from them.
        int sy = top + H - 42 - 16;              // switches
        int bottom = sy - 4;
        int addY = bottom - 13;
        int detailTop = addY - 24;
        int ly = y;

        switch (cur) {
            case "WARP", "PORTAL_WARP" -> {
                boolean portal = "PORTAL_WARP".equals(cur);
                // Both warp kinds share one list in the record; the portal flag decides which pill
                // each warp appears under.
                List<PortalScreenData.WarpEntry> list = data.warps().stream()
                        .filter(w -> w.portal() == portal).toList();
                small(g, Component.m_237115_(list.isEmpty()
                        ? "screen.bsp_teleport.portal.no_warps"
                        : "screen.bsp_teleport.portal.pick_warp").getString(),
                        left + 12, ly, MUTED);
                ly += 10;
                int i = scroll;
                // Rows stop before the detail strip. With the header at top+92, rows fit at top+92
                // through top+152, which is six rows from scroll onward.
                for (; i < list.size() && ly + 12 <= detailTop; ly += 12, i++) {
                    PortalScreenData.WarpEntry w = list.get(i);
                    pickerRow(g, ly, w.name(), w.server(), w.name().equals(pickedTarget),
                            () -> pickedTarget = w.name());
                }
                // The detail strip shows the picked warp, or a hint when the pick does not match
                // any listed warp, including after a record drops it.
                list.stream().filter(w -> w.name().equals(pickedTarget)).findFirst()
                        .ifPresentOrElse(w -> detail(g, detailTop, w.name(),
                                Component.m_237110_(portal
                                        ? "screen.bsp_teleport.portal.detail_portal_warp"
                                        : "screen.bsp_teleport.portal.detail_warp",
                                        w.server()).getString()),
                                () -> detail(g, detailTop, null, null));
            }
            case "PORTAL" -> {
                small(g, Component.m_237115_(data.portals().isEmpty()
                        ? "screen.bsp_teleport.portal.no_portals"
                        : "screen.bsp_teleport.portal.pick_portal").getString(),
                        left + 12, ly, MUTED);
                ly += 10;
                int i = scroll;
                for (; i < data.portals().size() && ly + 12 <= detailTop; ly += 12, i++) {
                    PortalScreenData.PortalEntry e = data.portals().get(i);
                    // Portals are picked and later matched by id, not name, so two portals with
                    // the same name stay distinct.
                    pickerRow(g, ly, e.name(), e.server(), e.id().equals(pickedTarget),
                            () -> pickedTarget = e.id());
                }
                data.portals().stream().filter(e -> e.id().equals(pickedTarget)).findFirst()
                        .ifPresentOrElse(e -> detail(g, detailTop, e.name(), where(e.id())),
                                () -> detail(g, detailTop, null, null));
            }
            case "RANDOM" -> {
                small(g, Component.m_237115_("screen.bsp_teleport.portal.pick_server")
                        .getString(), left + 12, ly, MUTED);
                ly += 10;
                int i = scroll;
                for (; i < data.servers().size() && ly + 12 <= detailTop; ly += 12, i++) {
                    String s = data.servers().get(i);
                    // The server this screen's portal is on is tagged in the server column instead
                    // of its name repeating there.
                    boolean here = s.equals(data.server());
                    pickerRow(g, ly, s,
                            here ? Component.m_237115_("screen.bsp_teleport.admin.this_server")
                                    .getString() : "", s.equals(pickedTarget), () -> pickedTarget = s);
                }
                // A random pick has nothing to look up: the server name itself is the detail
                // title.
                detail(g, detailTop, pickedTarget.isEmpty() ? null : pickedTarget,
                        pickedTarget.isEmpty() ? null
                                : Component.m_237115_("screen.bsp_teleport.portal.detail_random")
                                .getString());
            }
            case "POSITION" -> {
                // POSITION and BACK need no target, so their column only shows help text in plain
                // rows.
                pickRow(g, ly, COL_W, false);
                small(g, clip(Component.m_237115_(
                        "screen.bsp_teleport.portal.use_here_help").getString(),
                        COL_W - 8), left + 14, ly + 2, MUTED);
            }
            case "BACK" -> {
                pickRow(g, ly, COL_W, false);
                small(g, clip(Component.m_237115_(
                        "screen.bsp_teleport.portal.back_help1").getString(), COL_W - 8),
                        left + 14, ly + 2, MUTED);
                ly += 12;
                pickRow(g, ly, COL_W, false);
                small(g, clip(Component.m_237115_(
                        "screen.bsp_teleport.portal.back_help2").getString(), COL_W - 8),
                        left + 14, ly + 2, MUTED);
            }
            default -> { /* unreachable */ }
        }

        // add the destination
        if (!ro()) {
            // POSITION and BACK can be added with no pick. Every kind is blocked once the list
            // holds maxDests entries.
            boolean free = "POSITION".equals(cur) || "BACK".equals(cur);
            boolean can = (free || !pickedTarget.isEmpty())
                    && data.dests().size() < data.maxDests();
            String add = Component.m_237115_("screen.bsp_teleport.portal.add").getString();
            button(g, left + 10 + COL_W, addY, add,
                    can ? TQ : DIM, can ? TQ : MUTED,
                    can ? () -> {
                        // The argument is kind;target, for example "WARP;spawn" or "PORTAL;" plus
                        // a portal id. POSITION always sends an empty target.
                        send(PortalScreenAction.DEST_ADD,
                                "POSITION".equals(cur) ? "POSITION;" : cur + ";" + pickedTarget);
                        // Clearing the pick after sending stops a double click adding the same
                        // target twice before a new record arrives.
                        pickedTarget = "";
                    } : null);
        }

        // destination list
        int ry = y;
        // Header shows used and allowed counts, for example 2/5.
        small(g, Component.m_237110_("screen.bsp_teleport.portal.dests",
                data.dests().size(), data.maxDests()).getString().toUpperCase(),
                listX + 2, ry, MUTED);
        ry += 10;
        if (data.dests().isEmpty()) {
            small(g, clip(Component.m_237115_(
                    "screen.bsp_teleport.portal.dests_help").getString(), listW - 4),
                    listX + 2, ry, DIM);
        }
        for (int i = 0; i < data.dests().size(); i++) {
            PortalScreenData.DestEntry d = data.dests().get(i);
            // Rows past the bottom limit are not drawn and there is no scrolling for this list, so
            // later entries are out of sight.
            if (ry + 11 > bottom) break;
            // Any status other than READY gets a red border and muted text.
            boolean up = "READY".equals(d.status());
            g.m_280509_(listX, ry, listX + listW, ry + 11, up ? DIM : BAD);
            g.m_280509_(listX + 1, ry + 1, listX + listW - 1, ry + 10, SLOT);
            small(g, (i + 1) + ".", listX + 3, ry + 2, GOLD);

            // Row buttons are laid from the right edge leftward; bx ends as the left edge of the
            // last button, which bounds the label area.
            int bx = listX + listW - 2;
            if (!ro()) {
                int idx = i;
                bx = button(g, bx, ry, Component.m_237115_(
                        "screen.bsp_teleport.portal.del").getString(), BAD, BAD,
                        () -> send(PortalScreenAction.DEST_DEL, String.valueOf(idx))) - 2;
                // The first row has no Up button, since it cannot move higher.
                if (i > 0) {
                    bx = button(g, bx, ry, Component.m_237115_(
                            "screen.bsp_teleport.portal.up").getString(), DIM, MUTED,
                            () -> send(PortalScreenAction.DEST_UP, String.valueOf(idx))) - 2;
                }
            }
            // The row under edit gets box1 and a Set button in place of its text.
            if (editing == i && !ro()) {
                // box1 is shared with other tabs, so it is reloaded with the label typed so far, or
                // this label, after a refill.
                if (!boxesFilled) {
                    // A label typed before a tab switch wins over the record's label; it is used
                    // once and then dropped.
                    box1.m_94144_(labelTyped != null ? labelTyped : d.label());
                    labelTyped = null;
                    boxesFilled = true;
                }
                // An unlabelled row shows its default text in the box as a hint, through m_94167_.
                if (d.label().isEmpty()) box1.m_94167_(shown(d));
                String set = Component.m_237115_("screen.bsp_teleport.portal.set").getString();
                int setW = (int) (f_96547_.m_92895_(set) * 0.75f) + 8;
                box1.m_252865_(listX + 14);
                box1.m_253211_(ry - 1);
                // The box fills the space from the number column to the Set button, but is never
                // narrower than 30.
                box1.m_93674_(Math.max(30, bx - setW - 4 - (listX + 14)));
                box1.f_93624_ = true;
                int idx = i;
                button(g, bx, ry, set, TQ, TQ, () -> {
                    // Sends index;label, trimmed, for example "2;Mine". An empty label is sent as
                    // is and left to the server to handle.
                    send(PortalScreenAction.DEST_LABEL, idx + ";" + box1.m_94155_().trim());
                    editing = -1;
                    box1.f_93624_ = false;
                });
            } else {
                // Text is clipped to the space left of the row's buttons, less a 6 px margin.
                small(g, clip(shown(d), bx - (listX + 12) - 6), listX + 14, ry + 2,
                        up ? TEXT : MUTED);
                if (!ro()) {
                    int idx = i;
                    // The whole text area is clickable, with a minimum width of 10 so a crowded
                    // row keeps a target.
                    hits.add(new Hit(listX + 12, ry, Math.max(10, bx - (listX + 12)), 11,
                            () -> {
                                editing = idx;
                                // Starting an edit loads the record's label directly and marks the
                                // box filled, so the refill branch above does not replace it on
                                // the next frame.
                                box1.m_94144_(d.label());
                                boxesFilled = true;
                                box1.m_94167_(d.label().isEmpty() ? shown(d) : "");
                                box1.f_93624_ = true;
                                m_7522_(box1);
                            }));
                }
            }
            ry += 12;
        }
        // The hint is shown only when there is room under the last drawn row.
        if (!data.dests().isEmpty() && !ro() && ry + 10 <= bottom) {
            small(g, clip(Component.m_237115_(
                    "screen.bsp_teleport.portal.label_hint").getString(), listW - 4),
                    listX + 2, ry + 1, DIM);
        }
        // Hides box1 again when no row is being edited, in case another step turned it on.
        if (editing < 0 || tab != Tab.DESTINATION) box1.f_93624_ = false;

        // switches
        switchRow(g, sy, Component.m_237115_("screen.bsp_teleport.portal.arrive_only")
                        .getString(),
                Component.m_237115_("screen.bsp_teleport.portal.arrive_only_help")
                        .getString(), data.arriveOnly(),
                v -> send(PortalScreenAction.ARRIVE_ONLY, String.valueOf(v)));
        // The second switch sits 18 px below the first, so the two rows end at top+246, just above
        // the footer divider.
        switchRow(g, sy + 18, Component.m_237115_(
                        "screen.bsp_teleport.portal.close_when_down").getString(),
                Component.m_237115_("screen.bsp_teleport.portal.close_when_down_help")
                        .getString(), data.closeWhenDown(),
                v -> send(PortalScreenAction.CLOSE_WHEN_DOWN, String.valueOf(v)));
    }

    private void drawNameRow(GuiGraphics g, int y) {
        // The name row is shared with the destination tab only; the other tabs start their own
        // content at the same y.
        row(g, y, 16, DIM);
        small(g, Component.m_237115_("screen.bsp_teleport.portal.name").getString(),
                left + 14, y + 5, TEXT);
        if (ro()) {
            // Read-only shows the name as gold text with no box and no rename button.
            small(g, clip(data.name(), W - 14 - 56), left + 44, y + 5, GOLD);
            return;
        }
        // The box is reset from the record only when the record's name changes. It is skipped
        // while nameBox reports m_93696_, the same check the key handler uses, so text being typed
        // is not overwritten.
        if (nameShown == null || !nameShown.equals(data.name())) {
            nameShown = data.name();
            if (!nameBox.m_93696_()) nameBox.m_94144_(data.name());
        }
        nameBox.m_252865_(left + 44);
        nameBox.m_253211_(y + 1);
        nameBox.m_93674_(170);
        nameBox.f_93624_ = true;
        String rename = Component.m_237115_("screen.bsp_teleport.portal.rename").getString();
        // Rename sends the trimmed box text; the help text then fills the gap from left+222 to the
        // button.
        int bx = button(g, left + W - 14, y + 2, rename, TQ, TQ,
                () -> send(PortalScreenAction.NAME, nameBox.m_94155_().trim()));
        small(g, clip(Component.m_237115_(
                "screen.bsp_teleport.portal.name_help_short").getString(),
                bx - (left + 222)), left + 222, y + 5, MUTED);
    }

    private void pickerRow(GuiGraphics g, int y, String name, String server, boolean selected,
                           Runnable pickIt) {
        pickRow(g, y, COL_W, selected);
        // The server column is clipped to 80 and measured first, so the name gets whatever width
        // is left.
        String sv = clip(server, 80);
        int svW = (int) (f_96547_.m_92895_(sv) * 0.75f);
        small(g, clip(name, COL_W - 12 - svW - 6), left + 14, y + 2,
                selected ? TQ : TEXT);
        // Entries on a different, non-empty server are drawn violet; entries on this server or
        // with no server are muted.
        small(g, sv, left + 10 + COL_W - 4 - svW, y + 2,
                !server.equals(data.server()) && !server.isEmpty() ? VIO : MUTED);
        // Read-only records get no pick region, so the picked target cannot change.
        if (!ro()) hits.add(new Hit(left + 10, y, COL_W, 11, pickIt));
    }

    /** The detail strip under the picker. */
    private void detail(GuiGraphics g, int y, @Nullable String name, @Nullable String where) {
        // The teal border marks a real selection; a null name draws the dim hint strip.
        g.m_280509_(left + 10, y, left + 10 + COL_W, y + 21,
                name == null ? DIM : TQ);
        g.m_280509_(left + 11, y + 1, left + 10 + COL_W - 1, y + 20, SLOT);
        if (name == null) {
            small(g, clip(Component.m_237115_(
                    "screen.bsp_teleport.portal.detail_hint").getString(), COL_W - 8),
                    left + 14, y + 7, DIM);
            return;
        }
        small(g, clip(name, COL_W - 8), left + 14, y + 3, TQ);
        small(g, clip(where == null ? "" : where, COL_W - 8), left + 14, y + 12, MUTED);
    }

    /**
     * The text shown for a destination. A position without a label hides its
     * coordinates while coordinates are hidden.
     */
    private String shown(PortalScreenData.DestEntry d) {
        // Falls back to the record's text unless coordinates are hidden and the entry is an
        // unlabelled POSITION. A label always wins, since it does not reveal coordinates.
        if (!hideCoords || !d.label().isEmpty() || !"POSITION".equals(d.kind())) {
            return d.shown();
        }
        return Component.m_237115_("screen.bsp_teleport.portal.kind.position").getString()
                + " " + hidden();
    }

    /** The server/world/coordinates line for a portal row. */
    private String where(String rowId) {
        // The id is split on "|" into at most three parts; for example "lobby|world|10,64,-3"
        // gives "lobby  world  10, 64, -3". An id with fewer parts is shown unchanged.
        String[] parts = rowId.split("\\|", 3);
        return parts.length < 3 ? rowId
                : parts[0] + "  " + parts[1] + "  "
                        + (hideCoords ? hidden() : parts[2].replace(",", ", "));
    }

    private static String hidden() {
        return Component.m_237115_("screen.bsp_teleport.coords_hidden").getString();
    }

    private void pickRow(GuiGraphics g, int y, int w, boolean selected) {
        g.m_280509_(left + 10, y, left + 10 + w, y + 11, selected ? TQ : DIM);
        g.m_280509_(left + 11, y + 1, left + 10 + w - 1, y + 10, SLOT);
    }

    /** Colour, door style, facing and arrival line. */
    private void drawLook(GuiGraphics g) {
        int y = top + 46;
        row(g, y, 30, DIM);
        small(g, Component.m_237110_("screen.bsp_teleport.portal.colour", data.colour())
                .getString(), left + 14, y + 3, TEXT);
        PortalColour[] colours = PortalColour.values();
        for (int i = 0; i < colours.length; i++) {
            // Swatches run 12 per row, 11 px apart, and rows are 9 px apart; index 13 lands in
            // column 1, row 1, at left+25 and y+21.
            int cx = left + 14 + (i % 12) * 11;
            int cy = y + 12 + (i / 12) * 9;
            boolean on = colours[i].m_7912_().equals(data.colour());
            g.m_280509_(cx, cy, cx + 9, cy + 7, on ? TEXT : DIM);
            // The OR sets full alpha, so the tint shows opaque whatever its own top byte holds.
            g.m_280509_(cx + 1, cy + 1, cx + 8, cy + 6, 0xFF000000 | colours[i].tint());
            PortalColour c = colours[i];
            // The swatch sends the colour's m_7912_ string, the same value compared with
            // data.colour() to mark the current one.
            if (!ro()) hits.add(new Hit(cx, cy, 9, 7, () ->
                    send(PortalScreenAction.COLOUR, c.m_7912_())));
        }
        y += 34;

        row(g, y, 16, DIM);
        small(g, Component.m_237115_("screen.bsp_teleport.portal.doors_style").getString(),
                left + 14, y + 2, TEXT);
        small(g, clip(Component.m_237115_("screen.bsp_teleport.portal.doors_help")
                .getString(), W - 130), left + 14, y + 9, MUTED);
        int bx = left + W - 14;
        // Both style buttons are drawn either way, highlighted by the record's style; read-only
        // gets no action on either.
        bx = button(g, bx, y + 2, Component.m_237115_(
                "screen.bsp_teleport.portal.rendered").getString(),
                "RENDERED".equals(data.doorStyle()) ? VIO : DIM,
                "RENDERED".equals(data.doorStyle()) ? VIO : MUTED,
                ro() ? null : () -> send(PortalScreenAction.DOORS, "rendered")) - 2;
        button(g, bx, y + 2, Component.m_237115_(
                "screen.bsp_teleport.portal.blocks").getString(),
                "BLOCKS".equals(data.doorStyle()) ? VIO : DIM,
                "BLOCKS".equals(data.doorStyle()) ? VIO : MUTED,
                ro() ? null : () -> send(PortalScreenAction.DOORS, "blocks"));
        y += 20;

        row(g, y, 16, DIM);
        small(g, Component.m_237110_("screen.bsp_teleport.portal.facing", data.facing())
                .getString(), left + 14, y + 2, TEXT);
        small(g, clip(Component.m_237115_("screen.bsp_teleport.portal.facing_help")
                .getString(), W - 80), left + 14, y + 9, MUTED);
        if (!ro()) {
            // Flip has no argument and no read-only display beyond the facing text.
            button(g, left + W - 14, y + 2, Component.m_237115_(
                    "screen.bsp_teleport.portal.flip").getString(), TQ, TQ,
                    () -> send(PortalScreenAction.FLIP, ""));
        }
        y += 20;

        // Loads the arrival line only on a fresh fill, so text typed here survives new records
        // until the tab changes.
        if (!boxesFilled) {
            box2.m_94144_(data.arrivalLine());
            boxesFilled = true;
        }
        row(g, y, 20, DIM);
        small(g, Component.m_237115_("screen.bsp_teleport.portal.arrival_line").getString(),
                left + 14, y + 2, TEXT);
        small(g, clip(Component.m_237115_("screen.bsp_teleport.portal.arrival_help")
                .getString(), W - 240), left + 14, y + 10, MUTED);
        // Read-only shows box2's text, which still holds the record value loaded above.
        textRow(g, y, box2, PortalScreenAction.ARRIVAL_LINE);
    }

    private void textRow(GuiGraphics g, int y, EditBox box, PortalScreenAction action) {
        // With no edits allowed, the box is not shown; its text is printed, with "-" standing for
        // empty.
        if (ro()) {
            small(g, clip(box.m_94155_().isEmpty() ? "-" : box.m_94155_(), W - 260),
                    left + W - 200, y + 6, GOLD);
            return;
        }
        box.m_252865_(left + W - 222);
        box.m_253211_(y + 3);
        // The box starts at left+218 and is 176 wide, leaving room for the Set button at the right
        // edge.
        box.m_93674_(W - 264);
        box.f_93624_ = true;
        button(g, left + W - 14, y + 4, Component.m_237115_(
                        "screen.bsp_teleport.portal.set").getString(), TQ, TQ,
                () -> send(action, box.m_94155_().trim()));
    }

    /** How the doors behave. */
    private void drawDoors(GuiGraphics g) {
        int y = top + 46;
        String cur = currentMode();
        int px = left + 10;
        // The mode string is both the label-key suffix and the value compared with the record's
        // mode.
        for (String m : new String[]{"MANUAL", "REDSTONE", "REAL_CLOCK", "GAME_CLOCK"}) {
            boolean on = m.equals(cur);
            px = pill(g, px, y, Component.m_237115_(
                    "screen.bsp_teleport.portal.mode." + m.toLowerCase()).getString(), on,
                    () -> {
                        // A pick also clears boxesFilled, so the clock forms load fresh values.
                        modePick = m;
                        boxesFilled = false;
                        // Nothing is sent when the picked mode is already the portal's mode, or
                        // when read-only.
                        if (!ro() && !m.equals(data.mode())) {
                            if (m.equals("MANUAL")) send(PortalScreenAction.MODE_MANUAL, "");
                            else if (m.equals("REDSTONE")) {
                                // Switching to redstone keeps the record's open-when-powered
                                // polarity.
                                send(PortalScreenAction.MODE_REDSTONE,
                                        String.valueOf(data.openWhenPowered()));
                            }
                            // the clock modes send nothing until their hours are set
                        }
                    }) + 3;
        }
        y += 18;

        switch (cur) {
            case "MANUAL" -> {
                row(g, y, 16, DIM);
                small(g, clip(Component.m_237115_(
                        "screen.bsp_teleport.portal.manual_help").getString(), W - 150),
                        left + 14, y + 5, MUTED);
                if (!ro()) {
                    int bx = left + W - 14;
                    bx = button(g, bx, y + 2, Component.m_237115_(
                            "screen.bsp_teleport.portal.close_now").getString(), BAD, BAD,
                            () -> send(PortalScreenAction.CLOSE_NOW, "")) - 2;
                    button(g, bx, y + 2, Component.m_237115_(
                            "screen.bsp_teleport.portal.open_now").getString(), OK, OK,
                            () -> send(PortalScreenAction.OPEN_NOW, ""));
                }
            }
            case "REDSTONE" -> {
                row(g, y, 16, DIM);
                small(g, clip(Component.m_237115_(
                        "screen.bsp_teleport.portal.redstone_help").getString(), W - 150),
                        left + 14, y + 2, MUTED);
                small(g, Component.m_237115_(data.powered()
                                ? "screen.bsp_teleport.portal.powered"
                                : "screen.bsp_teleport.portal.unpowered").getString(),
                        left + 14, y + 9, data.powered() ? OK : MUTED);
                // The button shows the current polarity, and pressing it sends the opposite.
                button(g, left + W - 14, y + 2, Component.m_237115_(
                                data.openWhenPowered()
                                        ? "screen.bsp_teleport.portal.open_when_powered"
                                        : "screen.bsp_teleport.portal.closed_when_powered")
                                .getString(), VIO, VIO,
                        ro() ? null : () -> send(PortalScreenAction.MODE_REDSTONE,
                                String.valueOf(!data.openWhenPowered())));
            }
            case "REAL_CLOCK" -> {
                // Real-clock content is taller and variable, so drawHours returns its own y.
                y = drawHours(g, y);
            }
            case "GAME_CLOCK" -> {
                // The game-clock boxes are loaded from the record's times once per fill.
                if (!boxesFilled) {
                    box1.m_94144_(String.valueOf(data.gameOpenAt()));
                    box2.m_94144_(String.valueOf(data.gameCloseAt()));
                    boxesFilled = true;
                }
                row(g, y, 22, DIM);
                small(g, clip(Component.m_237115_(
                        "screen.bsp_teleport.portal.game_help").getString(), W - 60),
                        left + 14, y + 2, MUTED);
                if (ro()) {
                    // Read-only prints both values joined by the "to" text.
                    small(g, box1.m_94155_() + " "
                            + Component.m_237115_("screen.bsp_teleport.portal.to").getString()
                            + " " + box2.m_94155_(), left + 14, y + 11, GOLD);
                } else {
                    box1.m_252865_(left + 14);
                    box1.m_253211_(y + 9);
                    box1.m_93674_(44);
                    box1.f_93624_ = true;
                    small(g, Component.m_237115_("screen.bsp_teleport.portal.to").getString(),
                            left + 64, y + 12, MUTED);
                    box2.m_252865_(left + 78);
                    box2.m_253211_(y + 9);
                    box2.m_93674_(44);
                    box2.f_93624_ = true;
                    button(g, left + W - 14, y + 8, Component.m_237115_(
                                    "screen.bsp_teleport.portal.set").getString(), TQ, TQ,
                            () -> send(PortalScreenAction.MODE_GAME,
                                    box1.m_94155_().trim() + ";" + box2.m_94155_().trim()));
                }
                // With the 22 added after the switch, the game-clock block advances 28 px,
                // clearing its taller 22 px row.
                y += 6;
            }
            default -> { }
        }
        y += 22;

        // The lock switch sends the inverse of the record's state, like every switchRow.
        switchRow(g, y, Component.m_237115_("screen.bsp_teleport.portal.lock").getString(),
                Component.m_237115_("screen.bsp_teleport.portal.lock_help").getString(),
                data.locked(), locked -> send(PortalScreenAction.LOCK, String.valueOf(locked)));
        y += 18;

        row(g, y, 16, DIM);
        small(g, Component.m_237115_("screen.bsp_teleport.portal.cooldown").getString(),
                left + 14, y + 2, TEXT);
        small(g, clip(Component.m_237115_("screen.bsp_teleport.portal.cooldown_help")
                .getString(), W - 100), left + 14, y + 9, MUTED);
        int bx = left + W - 14;
        // Plus is unbounded here, and minus stops at 0. Both send a value derived from the record,
        // so rapid clicks before a new record arrives send the same number.
        bx = button(g, bx, y + 2, "+", DIM, TQ,
                ro() ? null : () -> send(PortalScreenAction.COOLDOWN, String.valueOf(data.cooldown() + 1))) - 2;
        String v = data.cooldown() + " s";
        // The value is centred between the two buttons; tw is its width plus 6 px padding.
        int tw = (int) (f_96547_.m_92895_(v) * 0.75f) + 6;
        small(g, v, bx - tw + 3, y + 5, GOLD);
        bx -= tw + 2;
        button(g, bx, y + 2, "-", DIM, TQ,
                ro() ? null : () -> send(PortalScreenAction.COOLDOWN, String.valueOf(Math.max(0, data.cooldown() - 1))));
        y += 18;

        row(g, y, 16, data.warmup() > 0 ? TQ : DIM);
        small(g, Component.m_237115_("screen.bsp_teleport.portal.warmup").getString(),
                left + 14, y + 2, TEXT);
        small(g, clip(Component.m_237115_("screen.bsp_teleport.portal.warmup_help")
                .getString(), W - 100), left + 14, y + 9, MUTED);
        bx = left + W - 14;
        // Warmup is capped at 30 on the plus side and at 0 on the minus side.
        bx = button(g, bx, y + 2, "+", DIM, TQ,
                ro() ? null : () -> send(PortalScreenAction.WARMUP, String.valueOf(Math.min(30, data.warmup() + 1)))) - 2;
        String wv = data.warmup() + " s";
        int ww = (int) (f_96547_.m_92895_(wv) * 0.75f) + 6;
        small(g, wv, bx - ww + 3, y + 5, GOLD);
        bx -= ww + 2;
        button(g, bx, y + 2, "-", DIM, TQ,
                ro() ? null : () -> send(PortalScreenAction.WARMUP, String.valueOf(Math.max(0, data.warmup() - 1))));
        y += 20;

        // what the doors are doing right now
        small(g, clip(Component.m_237110_("screen.bsp_teleport.portal.doors_now",
                        data.doors().isEmpty() ? "-" : data.doors()).getString(),
                        W - 24), left + 12, y + 2, MUTED);
    }

    /**
     * The real-clock schedule: the time zone, a day bar, the open windows and a form to
     * add one.
     */
    private int drawHours(GuiGraphics g, int y) {
        // Existing hours are parsed only when the portal is really in real-clock mode; a merely
        // picked mode shows no windows.
        boolean live = "REAL_CLOCK".equals(data.mode());
        OpenHours hours = live ? OpenHours.parse(data.hours()) : null;
        // The from and to boxes start empty on each fill and after each add.
        if (!boxesFilled) {
            box1.m_94144_("");
            box2.m_94144_("");
            boxesFilled = true;
        }

        int barX = left + 12, barW = W - 24;
        small(g, clip(Component.m_237110_("screen.bsp_teleport.portal.real_help",
                        data.zone(), 4).getString(), barW), barX, y, MUTED);
        y += 10;

        int barH = 10;
        // A now-minute of -1 is passed when not live, in place of the record's current minute.
        HoursBar.draw(g, barX, y, barW, barH, hours, live ? data.nowMinute() : -1);
        y += barH + 2;
        String[] ticks = {"00", "06", "12", "18", "24"};
        for (int i = 0; i < ticks.length; i++) {
            // Labels sit at quarters of the bar: the first left-aligned, the last right-aligned,
            // the middle ones centred (0.375 is half of 0.75). 12 lands at barX+208 less half its
            // width.
            int tx = barX + barW * i / (ticks.length - 1) - (i == 0 ? 0
                    : i == ticks.length - 1 ? (int) (f_96547_.m_92895_(ticks[i]) * 0.75f)
                    : (int) (f_96547_.m_92895_(ticks[i]) * 0.375f));
            small(g, ticks[i], tx, y, MUTED);
        }
        y += 9;

        int cx = barX;
        if (hours != null) {
            // The x on each window appears only when more than one window exists, so the last
            // window cannot be removed here.
            boolean removable = !ro() && hours.windows().size() > 1;
            for (int i = 0; i < hours.windows().size(); i++) {
                OpenHours.Window win = hours.windows().get(i);
                String label = OpenHours.hhmm(win.open()) + "-" + OpenHours.hhmm(win.close());
                int lw = (int) (f_96547_.m_92895_(label) * 0.75f);
                int cw = lw + 8 + (removable ? 8 : 0);
                g.m_280509_(cx, y, cx + cw, y + 12, TQ);
                g.m_280509_(cx + 1, y + 1, cx + cw - 1, y + 11, SLOT);
                small(g, label, cx + 4, y + 3, TQ);
                if (removable) {
                    small(g, "x", cx + lw + 7, y + 3, BAD);
                    // The remaining schedule is computed while drawing, so the click sends exactly
                    // the schedule shown minus that window.
                    OpenHours rest = hours.without(i);
                    hits.add(new Hit(cx + lw + 5, y, 9, 12, () ->
                            send(PortalScreenAction.MODE_REAL, rest.encode())));
                }
                // Window chips run left to right with 4 px gaps and no wrapping.
                cx += cw + 4;
            }
        } else {
            small(g, Component.m_237115_("screen.bsp_teleport.portal.hours_none")
                    .getString(), cx, y + 3, DIM);
        }
        y += 15;

        if (!ro()) {
            box1.m_252865_(left + 12);
            box1.m_253211_(y);
            box1.m_93674_(44);
            box1.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.time_hint"));
            box1.f_93624_ = true;
            small(g, Component.m_237115_("screen.bsp_teleport.portal.to").getString(),
                    left + 62, y + 3, MUTED);
            box2.m_252865_(left + 76);
            box2.m_253211_(y);
            box2.m_93674_(44);
            box2.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.time_hint"));
            box2.f_93624_ = true;
            // 1440 minutes: a first window that runs to the end of the day
            String before = hours != null
                    && hours.windows().get(0).close() != 1440
                    ? hours.encode() + "," : "";
            button(g, left + W - 14, y + 1, Component.m_237115_(
                    "screen.bsp_teleport.portal.rule_add").getString(), TQ, TQ, () -> {
                send(PortalScreenAction.MODE_REAL,
                        before + box1.m_94155_().trim() + "-" + box2.m_94155_().trim());
                // Clearing the flag empties the boxes on the next frame.
                boxesFilled = false;
            });
            y += 16;
        }

        if (hours != null) {
            int now = data.nowMinute();
            boolean open = hours.isOpen(now);
            int closes = hours.closesAt(now);
            // Three cases: open with no closing time (closesAt below 0), open until a time, or
            // closed until the next opening.
            String line = open
                    ? closes < 0
                            ? Component.m_237115_("screen.bsp_teleport.portal.hours_open_all")
                                    .getString()
                            : Component.m_237110_("screen.bsp_teleport.portal.hours_open",
                                    OpenHours.hhmm(closes)).getString()
                    : Component.m_237110_("screen.bsp_teleport.portal.hours_closed",
                            OpenHours.hhmm(hours.nextOpen(now))).getString();
            row(g, y, 12, open ? OK : BAD);
            small(g, clip(line.toUpperCase(), W - 30), left + 14, y + 3, open ? OK : BAD);
            y += 14;
        }
        // The caller adds 22 after the switch, so this gives a net 4 px below the last drawn
        // element.
        return y - 22 + 4;
    }

    /**
     * Who can use this portal at all.
     */
    private void drawAccess(GuiGraphics g) {
        int y = top + 46;
        small(g, clip(Component.m_237115_("screen.bsp_teleport.portal.rules_help")
                .getString(), W - 24), left + 12, y, MUTED);
        y += 10;

        // Rules are parsed from the record's string on every frame.
        List<AccessRule> rules = AccessRule.parseList(data.rules());
        if (rules.isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.portal.rules_none")
                    .getString(), left + 12, y + 2, DIM);
            y += 14;
        }
        for (int i = 0; i < rules.size(); i++) {
            // Rules that would pass top+210 are not drawn; a "+N" line counts the rest, so 9 rules
            // with 6 shown reads "+3".
            if (y + 14 > top + H - 60) {
                small(g, "+" + (rules.size() - i), left + 14, y + 3, MUTED);
                y += 14;
                break;
            }
            AccessRule r = rules.get(i);
            row(g, y, 12, DIM);
            // Time-based rules get a small day bar and their hours text; other rules use their own
            // description.
            if (r.hours() != null) {
                small(g, "time", left + 14, y + 3, TEXT);
                HoursBar.draw(g, left + 36, y + 3, 96, 6, r.hours(), data.nowMinute());
                small(g, clip(r.hours().describe(), 250), left + 138, y + 3, TEXT);
            } else {
                small(g, clip(r.describe(), W - 70), left + 14, y + 3, TEXT);
            }
            if (!ro()) {
                int index = i;
                button(g, left + W - 14, y, Component.m_237115_(
                        "screen.bsp_teleport.admin.del").getString(), BAD, BAD,
                        () -> send(PortalScreenAction.RULE_DEL, String.valueOf(index)));
            }
            y += 14;
        }

        // Read-only stops here, so no form for adding rules is drawn.
        if (ro()) return;
        y += 4;
        int px = left + 10;
        // The kind string is sent as the first field of RULE_ADD and names the label key.
        for (String kind : new String[]{"RANK", "ITEM", "NODE", "COINS", "PIECES", "TOKEN", "TIME"}) {
            boolean on = kind.equals(ruleKind);
            px = pill(g, px, y, Component.m_237115_(
                    "screen.bsp_teleport.portal.rule." + kind.toLowerCase()).getString(), on,
                    () -> {
                        ruleKind = kind;
                        boxesFilled = false;
                    }) + 3;
        }
        y += 16;
        // Fresh boxes for each kind, so a rank typed under RANK does not carry into COINS.
        if (!boxesFilled) {
            box1.m_94144_("");
            box2.m_94144_("");
            boxesFilled = true;
        }
        switch (ruleKind) {
            case "RANK", "NODE" -> {
                // RANK and NODE take one value in box1; box2 stays hidden but is still sent, empty
                // after the fill.
                box1.m_252865_(left + 12);
                box1.m_253211_(y);
                box1.m_93674_(150);
                box1.f_93624_ = true;
                box1.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.rule_value"));
            }
            case "ITEM" -> {
                box1.m_252865_(left + 12);
                box1.m_253211_(y);
                box1.m_93674_(120);
                box1.f_93624_ = true;
                box1.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.rule_value"));
                box2.m_252865_(left + 136);
                box2.m_253211_(y);
                box2.m_93674_(36);
                box2.f_93624_ = true;
                box2.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.rule_count"));
                // The consume toggle is a field, not part of the record; it is kept across kinds
                // and sent with every rule.
                button(g, left + 230, y + 1, Component.m_237115_(
                                "screen.bsp_teleport.portal.rule_consume").getString(),
                        ruleConsume ? OK : DIM, ruleConsume ? OK : MUTED,
                        () -> ruleConsume = !ruleConsume);
            }
            case "COINS", "PIECES" -> {
                // Counted kinds use only box2; box1 stays hidden and is sent empty.
                box2.m_252865_(left + 12);
                box2.m_253211_(y);
                box2.m_93674_(60);
                box2.f_93624_ = true;
                box2.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.rule_count"));
            }
            case "TIME" -> {
                box1.m_252865_(left + 12);
                box1.m_253211_(y);
                box1.m_93674_(44);
                box1.f_93624_ = true;
                box1.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.time_hint"));
                small(g, Component.m_237115_("screen.bsp_teleport.portal.to").getString(),
                        left + 62, y + 3, MUTED);
                box2.m_252865_(left + 76);
                box2.m_253211_(y);
                box2.m_93674_(44);
                box2.f_93624_ = true;
                box2.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.time_hint"));
                small(g, clip(Component.m_237110_(
                                "screen.bsp_teleport.portal.rule_time_help", data.zone()).getString(),
                        W - 200), left + 126, y + 3, MUTED);
            }
            // TOKEN, the only kind not handled above, shows the portal's access token as a roman
            // numeral when there is one, or a gold note when there is none.
            default -> small(g, clip(data.accessToken() > 0
                            ? Component.m_237110_("screen.bsp_teleport.portal.rule_token_hint",
                            "Access Token " + TokenAssignment.roman(data.accessToken())).getString()
                            : Component.m_237115_("screen.bsp_teleport.portal.rule_token_none")
                            .getString(), W - 90), left + 12, y + 3,
                    data.accessToken() > 0 ? VIO : GOLD);
        }
        button(g, left + W - 14, y + 1, Component.m_237115_(
                "screen.bsp_teleport.portal.rule_add").getString(), TQ, TQ, () -> {
            boolean time = ruleKind.equals("TIME");
            // Sends kind;value;count;consume. For example ITEM with a value in box1, count 3 and
            // consume on gives ITEM;<value>;3;true, and TIME joins the boxes into value as from-to
            // with an empty count.
            send(PortalScreenAction.RULE_ADD, ruleKind + ";"
                    + (time ? box1.m_94155_().trim() + "-" + box2.m_94155_().trim()
                            : box1.m_94155_().trim()) + ";"
                    + (time ? "" : box2.m_94155_().trim()) + ";" + ruleConsume);
            boxesFilled = false;
        });
    }

    /** Server, world, position, frame and lit state of this portal. */
    private void drawFooter(GuiGraphics g) {
        int y = top + H - 20;
        g.m_280509_(left + 10, y - 2, left + W - 10, y - 1, DIM);
        // The coordinates are replaced with the hidden text whenever coordinates are hidden this
        // frame.
        String xyz = hideCoords ? hidden()
                : data.pos().m_123341_() + ", " + data.pos().m_123342_() + ", "
                        + data.pos().m_123343_();
        small(g, clip(data.server() + "  " + data.world() + "  " + xyz, W - 20),
                left + 10, y + 2, MUTED);

        // A width above zero is taken as a found frame, shown with width, height and cells.
        String frame = data.width() > 0
                ? Component.m_237110_("screen.bsp_teleport.portal.frame",
                data.width(), data.height(), data.cells()).getString()
                : Component.m_237115_("screen.bsp_teleport.portal.no_frame").getString();
        small(g, clip(frame, W - 60), left + 10, y + 10, MUTED);
        String lit = data.lit() ? "LIT" : "DARK";
        // The lit word is right-aligned using its three-quarter width.
        small(g, lit, left + W - 10 - (int) (f_96547_.m_92895_(lit) * 0.75f), y + 10,
                data.lit() ? OK : MUTED);
    }

    // -----------------------------------------------------------------------
    // widgets on the canvas
    // -----------------------------------------------------------------------

    private void row(GuiGraphics g, int y, int h, int border) {
        // Rows span the canvas less 10 px a side; the 1 px border colour often signals state, such
        // as teal for a nonzero warmup.
        g.m_280509_(left + 10, y, left + W - 10, y + h, border);
        g.m_280509_(left + 11, y + 1, left + W - 11, y + h - 1, SLOT);
    }

    private void switchRow(GuiGraphics g, int y, String label, String help, boolean on,
                           BoolAction action) {
        // Shared by the destination and doors tabs; the button shows the current value and the
        // action receives its inverse.
        row(g, y, 16, DIM);
        small(g, clip(label, W - 70), left + 14, y + 2, TEXT);
        small(g, clip(help, W - 70), left + 14, y + 9, MUTED);
        button(g, left + W - 14, y + 2,
                Component.m_237115_(on ? "screen.bsp_teleport.portal.on"
                        : "screen.bsp_teleport.portal.off").getString(),
                on ? OK : DIM, on ? OK : MUTED, ro() ? null : () -> action.run(!on));
    }

    /** A small pill toggle; returns the next x. */
    private int pill(GuiGraphics g, int x, int y, String label, boolean on, Runnable action) {
        // Width is the three-quarter text width plus 8 px padding; a 40 px label gives 38, and
        // callers add 3 before the next pill.
        int w = (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
        g.m_280509_(x, y, x + w, y + 12, on ? VIO : DIM);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
        small(g, label.toUpperCase(), x + 4, y + 3, on ? VIO : MUTED);
        hits.add(new Hit(x, y, w, 12, action));
        return x + w;
    }

    /** A button drawn right-to-left from its right edge; returns its left edge. */
    private int button(GuiGraphics g, int rightX, int y, String label, int border,
                       int colour, @Nullable Runnable action) {
        // Callers chain buttons leftward by passing the returned left edge, minus a gap, as the
        // next rightX.
        int w = (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
        int x = rightX - w;
        g.m_280509_(x, y, x + w, y + 12, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
        small(g, label.toUpperCase(), x + 4, y + 3, colour);
        // A null action draws a visible but inert button, which is how read-only states are shown.
        if (action != null) hits.add(new Hit(x, y, w, 12, action));
        return x;
    }

    /** Draw text at three-quarter size. */
    private void small(GuiGraphics g, String text, int x, int y, int colour) {
        // Coordinates are divided by 0.75 inside the shrunken pose, so x 100 becomes 133, which
        // lands back at 100 on the canvas.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(f_96547_, text, (int) (x / 0.75f), (int) (y / 0.75f), colour, false);
        g.m_280168_().m_85849_();
    }

    /** Shorten with an ellipsis to fit a width. */
    private String clip(String text, int maxWidth) {
        // Trims one character at a time until text plus "..." fits. It stops at three characters,
        // so a very narrow width can still overflow.
        if (f_96547_.m_92895_(text) * 0.75f <= maxWidth) return text;
        String s = text;
        while (s.length() > 3 && f_96547_.m_92895_(s + "...") * 0.75f > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    // -----------------------------------------------------------------------
    // input, mapped back into canvas space
    // -----------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Mouse coordinates arrive in window units and are divided into canvas units before
        // matching regions or passing them on.
        mx /= scale;
        my /= scale;
        if (button == 0) {
            // The loop walks a copy, so an action that changes the list cannot disturb it; the
            // first matching region wins and consumes the click.
            for (Hit hit : new ArrayList<>(hits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    return true;
                }
            }
        }
        // Passes on clicks that hit no region, and every click other than button 0, with canvas
        // coordinates, so the edit boxes receive clicks in the units they were placed in.
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Releases, drags and moves are scaled the same way, so the boxes see consistent canvas
        // coordinates.
        return super.m_6348_(mx / scale, my / scale, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return super.m_7979_(mx / scale, my / scale, button, dx / scale, dy / scale);
    }

    @Override
    public void m_94757_(double mx, double my) {
        super.m_94757_(mx / scale, my / scale);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Only the destination tab scrolls; elsewhere the input goes to the parent in canvas
        // units.
        if (tab != Tab.DESTINATION) return super.m_6050_(mx / scale, my / scale, delta);
        // The count must match the list the picker draws for the kind; POSITION and BACK have no
        // list and pin scroll at 0.
        int count = switch (currentPick()) {
            case "WARP" -> (int) data.warps().stream().filter(w -> !w.portal()).count();
            case "PORTAL_WARP" -> (int) data.warps().stream().filter(PortalScreenData.WarpEntry::portal).count();
            case "PORTAL" -> data.portals().size();
            case "RANDOM" -> data.servers().size();
            default -> 0;
        };
        // Moves one row per scroll event, up for positive delta, clamped to 0 through count-1.
        // With 8 warps and scroll 7, scrolling down stays at 7; at 0, scrolling up stays at 0.
        scroll = Math.max(0, Math.min(Math.max(0, count - 1), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Closes on that key only when none of the three boxes passes m_93696_, so the same key
        // typed into a box is passed on as text.
        if (!box1.m_93696_() && !box2.m_93696_() && !nameBox.m_93696_()
                && f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    /**
     * Lets switchRow hand the new boolean to each switch's action.
     */
    private interface BoolAction {
        void run(boolean value);
    }
}
