/*
 * Draws and runs a panel with five tabs: servers and players, settings, warps, portals and access
 * tokens, all read from one AdminData snapshot. Each frame the render pass rebuilds a list of
 * clickable rectangles, and the click handler runs the first one under the pointer. Every change
 * leaves as an AdminAction with a semicolon-joined argument string. The snapshot is only replaced
 * through show or update, never edited here. Two shared text boxes are moved, resized, shown and
 * hidden by refreshBoxes and by each tab's draw method, and a pending confirm dialog takes over
 * clicks and Escape.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.OpenHours;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.admin.AdminAction;
import com.tortavik.bsp_teleport.admin.AdminData;
import com.tortavik.bsp_teleport.registry.ModItems;
import com.tortavik.bsp_teleport.util.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class AdminScreen extends Screen {
    /**
     * Panel size and tab width in unscaled units; every draw position below is an offset from left
     * and top.
     */
    private static final int W = 300, H = 214, TAB_W = 46;
    private static final int TQ = 0xFF19D3B0, BG = 0xF010151C, SLOT = 0xFF0C0E12, DIM = 0xFF2A2F3A,
            MUTED = 0xFF9AA3B5, TEXT = 0xFFE6EAF2, VIO = 0xFFB58CFF, GOLD = 0xFFFFD23A, BAD = 0xFFFF6B5C, OK = 0xFF8FE04A;

    /**
     * The declared order is the order the tabs are drawn, left to right, ending near the panel's
     * right edge.
     */
    private enum Tab { NETWORK, SETTINGS, WARPS, PORTALS, TOKENS }

    /**
     * A clickable rectangle in unscaled panel units, rebuilt every frame; contains includes the
     * left and top edges and excludes the right and bottom ones.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * A pending yes/no question; while one is set, drawConfirm replaces all hits with its own two
     * buttons.
     */
    private record Confirm(String question, Runnable yes) {}

    /**
     * Latest snapshot, replaced whole by update and never changed by this screen.
     */
    private AdminData data;
    private Tab tab = Tab.NETWORK;
    /**
     * Server shown in the network detail panel; update falls back to the snapshot's own server
     * when this name is no longer listed.
     */
    private String selectedServer;
    /**
     * True while the network tab shows one send-to button per other server that is up.
     */
    private boolean pickingTarget;
    /**
     * When true, the portals tab draws the linked map instead of the grouped list.
     */
    private boolean portalMap;
    /**
     * Portal id whose row is drawn under the map; reset to the first portal when it is empty or
     * gone.
     */
    private String selectedPortal = "";
    /**
     * Token number, counted from 1, chosen in the grid; 0 means none is picked.
     */
    private int pickedToken;
    // Which token field the text box is editing, and whether a price being typed is in pieces or coins.
    private enum TokenEdit { HINT, RENT_PRICE, FULL_PRICE, LENGTH }

    /**
     * HINT doubles as the idle state that every price or length edit returns to.
     */
    private TokenEdit tokenEdit = TokenEdit.HINT;
    /**
     * Unit sent with a typed token price; editToken sets it from the token's current unit.
     */
    private boolean editPieces = true;
    /** Warp whose access rules are open for editing, or null for the warp list itself. */
    private @Nullable String accessWarp;
    /**
     * Rule kind picked in the warp rule editor; it decides which boxes show there and how the add
     * argument is built.
     */
    private String warpRuleKind = "RANK";
    /**
     * Consume flag sent with every added warp rule, whatever its kind, though only the ITEM view
     * shows its switch.
     */
    private boolean warpRuleConsume;
    /** Warp whose cost is open in the price field, or null for the warp list itself. */
    private @Nullable String costWarp;
    /**
     * Unit sent with the warp cost being typed.
     */
    private boolean costPieces = true;
    /**
     * Index of the first list entry drawn on the current tab, held in range by the scroll handler
     * and reset when the tab or selection changes.
     */
    private int scroll;
    /**
     * Top-left corner of the panel in unscaled units, centred when the screen is laid out.
     */
    private int left, top;
    private float scale = 1f;
    /**
     * Emptied at the start of each render and refilled as the frame draws, so clicks act on what
     * the last frame showed.
     */
    private final List<Hit> hits = new ArrayList<>();
    private @Nullable Confirm confirm;
    private EditBox nameBox;
    private EditBox textBox;

    /**
     * Single player starts on the settings tab, because there the network tab is drawn dimmed and
     * gets no hit.
     */
    public AdminScreen(AdminData data) {
        super(Component.m_237115_("screen.bsp_teleport.admin.title"));
        this.data = data;
        selectedServer = data.server();
        if (data.singlePlayer()) tab = Tab.SETTINGS;
    }

    /**
     * An admin screen that is already open is updated in place, so its tab, selection, scroll and
     * typed text survive a new snapshot; otherwise a new screen is opened.
     */
    public static void show(AdminData data) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof AdminScreen screen) screen.update(data);
        else mc.m_91152_(new AdminScreen(data));
    }

    /**
     * Moves off the network tab if the snapshot now says single player, and drops the server
     * selection when that server has vanished.
     */
    public void update(AdminData data) {
        this.data = data;
        if (data.singlePlayer() && tab == Tab.NETWORK) tab = Tab.SETTINGS;
        if (data.servers().stream().noneMatch(s -> s.name().equals(selectedServer))) selectedServer = data.server();
    }

    /**
     * Lays out the panel: works out the scale from the window size, centres the panel in the
     * scaled space and creates both text boxes at the same spot, which the tab draw methods then
     * move each frame. Any token edit or open warp cost is dropped here, so laying the screen out
     * again starts those edits over.
     */
    @Override
    protected void m_7856_() {
        scale = ClientConfig.screenScale(f_96543_, f_96544_, W, H);
        // Render scales every draw by the same factor, so the panel is centred in the window size
        // divided by it. Example: a 640-wide window at scale 2 gives 320, so left is (320 - 300) /
        // 2 = 10.
        int vw = (int) (f_96543_ / scale), vh = (int) (f_96544_ / scale);
        left = (vw - W) / 2;
        top = (vh - H) / 2;
        nameBox = new EditBox(f_96547_, left + 10, top + H - 40, 90, 14, Component.m_237113_("name"));
        // Only holds until refreshBoxes sets the limit for the current tab.
        nameBox.m_94199_(16);
        nameBox.m_257771_(Component.m_237115_("screen.bsp_teleport.band.name_hint"));
        m_142416_(nameBox);
        textBox = new EditBox(f_96547_, left + 10, top + H - 40, 120, 14, Component.m_237113_("value"));
        textBox.m_94199_(16);
        // Any edit resets the text colour, clearing an earlier error mark.
        textBox.m_94151_(v -> textBox.m_94202_(0xE0E0E0));
        m_142416_(textBox);
        tokenEdit = TokenEdit.HINT;
        costWarp = null;
        refreshBoxes();
    }

    /**
     * Sets visibility, length limit, hint and digit filter of both boxes from the tab and edit
     * state. It must run after tab, accessWarp, costWarp or tokenEdit change, and before a value
     * is written into a box, so that the value meets the new limit and filter. In read-only mode
     * neither box is shown.
     */
    private void refreshBoxes() {
        nameBox.f_93624_ = (tab == Tab.WARPS || tab == Tab.TOKENS) && !data.readOnly() && costWarp == null;
        textBox.f_93624_ = (tab == Tab.SETTINGS || tab == Tab.TOKENS
                || (tab == Tab.WARPS && (accessWarp != null || costWarp != null))) && !data.readOnly();
        nameBox.m_257771_(Component.m_237115_(
                tab == Tab.TOKENS ? "screen.bsp_teleport.admin.region_id" : "screen.bsp_teleport.band.name_hint"));
        // Region ids and warp rule values may be up to 64 characters, and warp names up to 16.
        nameBox.m_94199_(tab == Tab.TOKENS || tab == Tab.WARPS && accessWarp != null ? 64 : 16);
        boolean pricing = tab == Tab.TOKENS
                && (tokenEdit == TokenEdit.RENT_PRICE || tokenEdit == TokenEdit.FULL_PRICE);
        // Length limits: 10 digits for a token price, 12 characters for a rental length, 64 for
        // other token fields, 9 digits for a warp cost, a LIST setting's own maximum on the
        // settings tab and 16 otherwise. Nine digits reach at most 999,999,999, which fits in the
        // int that a warp's cost is held in.
        textBox.m_94199_(pricing ? 10 : tab == Tab.TOKENS ? tokenEdit == TokenEdit.LENGTH ? 12 : 64
                : costWarp != null ? 9 : tab == Tab.SETTINGS ? data.settings().stream()
                .filter(s -> s.kind().equals("LIST")).mapToInt(AdminData.Setting::max).max().orElse(16) : 16);
        // Only digits pass while a warp cost or token price is typed; an empty box passes too, and
        // saveTokenEdit reads empty as the current price.
        textBox.m_94153_(costWarp != null || pricing
                ? s -> s.chars().allMatch(Character::isDigit) : s -> true);
        // Resets the colour in case a rejected length left it marked red.
        textBox.m_94202_(0xE0E0E0);
    }

    /**
     * Switches the token box to one edit and fills it: the current price for a price edit, with
     * editPieces set from its unit, the length in words for the length edit, and empty for the
     * hint. refreshBoxes runs first so the filled value already meets the new limit and filter.
     */
    private void editToken(TokenEdit what, AdminData.TokenRow t) {
        tokenEdit = what;
        refreshBoxes();
        switch (what) {
            case RENT_PRICE, FULL_PRICE -> {
                boolean full = what == TokenEdit.FULL_PRICE;
                editPieces = t.price().pieces(full);
                textBox.m_94144_(String.valueOf(t.price().price(full)));
            }
            case LENGTH -> textBox.m_94144_(TokenPrice.describeLength(t.hours()));
            default -> textBox.m_94144_("");
        }
        // For a price or length the box gets focus with the cursor at the end and the selection
        // anchored at 0, so the whole value is selected and the first key replaces it. Returning
        // to the hint leaves nothing focused.
        if (what != TokenEdit.HINT) {
            textBox.m_94201_();
            textBox.m_94208_(0);
            m_7522_(textBox);
        } else m_7522_(null);
    }

    /**
     * Sends what is typed for the given token according to the open edit. A price or length edit
     * then returns to the hint edit, while a hint edit stays open with the box cleared.
     */
    private void saveTokenEdit(AdminData.TokenRow t) {
        int n = t.token();
        String typed = textBox.m_94155_().trim();
        switch (tokenEdit) {
            case HINT -> {
                send(AdminAction.TOKEN_HINT, n + ";" + typed);
                textBox.m_94144_("");
            }
            case RENT_PRICE, FULL_PRICE -> {
                boolean full = tokenEdit == TokenEdit.FULL_PRICE;
                long amount;
                // An empty box keeps the current price, and text that fails to parse as a long
                // becomes the cap. Example: 2500000000 parses, and the min below brings it to
                // 1000000000.
                try { amount = typed.isEmpty() ? t.price().price(full) : Long.parseLong(typed); }
                catch (NumberFormatException e) { amount = 1000000000L; }
                amount = Math.min(amount, 1000000000L);
                // Argument: token;full or rent;true;amount;pieces flag. The third slot is the one
                // the on/off switch in drawTokenPrices fills with its new state, so a saved price
                // is always sent with it as true.
                send(AdminAction.TOKEN_PRICE, n + ";" + (full ? "full" : "rent") + ";true;" + amount
                        + ";" + editPieces);
                editToken(TokenEdit.HINT, t);
            }
            case LENGTH -> {
                int hours = TokenPrice.parseLength(typed);
                // Anything that does not parse as a length is marked red and not sent.
                if (hours < 0) {
                    textBox.m_94202_(BAD);
                    return;
                }
                // Argument: token;hours, with hours as parsed from the typed length.
                send(AdminAction.TOKEN_HOURS, n + ";" + hours);
                editToken(TokenEdit.HINT, t);
            }
        }
    }

    /** Opens the price field on a warp, pre-filled with what it costs today. */
    private void openCost(AdminData.WarpRow w) {
        costWarp = w.name();
        // A warp that costs 0 or less starts in pieces; a priced warp keeps its own unit.
        costPieces = w.cost() <= 0 || w.pieces();
        refreshBoxes();
        // The box is filled with the stored cost, so a free warp shows 0, and it is focused with
        // the whole value selected.
        textBox.m_94144_(String.valueOf(w.cost()));
        textBox.m_94208_(0);
        m_7522_(textBox);
    }

    /** Leaves the cost field, back to the warp list. */
    private void closeCost() {
        costWarp = null;
        textBox.m_94144_("");
        m_7522_(null);
        // Runs last, so nameBox is shown again now that costWarp is null.
        refreshBoxes();
    }

    /**
     * Sends warp;typed text;pieces or coins and closes the editor. The text goes as typed after
     * trimming, so it holds only digits or nothing under the digit filter and the nine-digit
     * limit.
     */
    private void saveCost() {
        send(AdminAction.WARP_COST, costWarp + ";" + textBox.m_94155_().trim()
                + ";" + (costPieces ? "pieces" : "coins"));
        closeCost();
    }

    /** What a warp costs, as a short label. */
    private static String costLabel(int cost, boolean pieces) {
        // Zero or less reads as free. Pieces get grouping commas in the root locale and coins do
        // not: 12500 gives "12,500p" in pieces and "12500c" in coins.
        if (cost <= 0) return Component.m_237115_("screen.bsp_teleport.admin.free").getString();
        return pieces ? String.format(Locale.ROOT, "%,dp", cost) : cost + "c";
    }

    /**
     * Returning false keeps the game running behind the screen instead of pausing it.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Single path by which every admin action leaves this screen.
     */
    private void send(AdminAction action, String arg) {
        ClientNet.sendAdmin(action, arg);
    }

    /**
     * Used for actions that move a player: send, then close this screen.
     */
    private void go(AdminAction action, String arg) {
        send(action, arg);
        m_7379_();
    }

    // ===== drawing =====

    private @Nullable AdminData.ServerRow selected() {
        // Null when the selected name is not in the current snapshot.
        return data.servers().stream().filter(s -> s.name().equals(selectedServer)).findFirst().orElse(null);
    }

    /**
     * Draws the whole panel inside a pose scaled by scale, so every coordinate in the draw methods
     * is in unscaled panel units. hits is emptied first and refilled as the frame draws, and
     * clicks test hits in the order they were added, tabs first.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        hits.clear();

        g.m_280509_(left - 1, top - 1, left + W + 1, top + H + 1, VIO);
        g.m_280509_(left, top, left + W, top + H, BG);
        g.m_280056_(f_96547_, f_96539_.getString().toUpperCase(), left + 10, top + 8, VIO, false);
        small(g, Component.m_237115_(data.readOnly()
                ? "screen.bsp_teleport.admin.readonly" : "screen.bsp_teleport.admin.help").getString(),
                left + 10, top + 19, data.readOnly() ? GOLD : MUTED);

        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            // Tabs are right-aligned: the last one ends 10 units in from the right edge and each
            // earlier one sits TAB_W + 2 further left. With five tabs the first starts at left +
            // 300 - 10 - 5 * 48 = left + 50.
            int tx = left + W - 10 - (tabs.length - i) * (TAB_W + 2);
            boolean on = tabs[i] == tab;
            // In single player the network tab is drawn dimmed and gets no hit, so it cannot be
            // chosen.
            boolean off = tabs[i] == Tab.NETWORK && data.singlePlayer();
            g.m_280509_(tx, top + 5, tx + TAB_W, top + 18, on ? VIO : DIM);
            g.m_280509_(tx + 1, top + 6, tx + TAB_W - 1, top + 17, SLOT);
            String label = Component.m_237115_("screen.bsp_teleport.admin.tab." + tabs[i].name().toLowerCase())
                    .getString().toUpperCase();
            // The label is centred by its width at the 0.75 text scale that small draws with.
            small(g, label, tx + (TAB_W - (int) (f_96547_.m_92895_(label) * 0.75f)) / 2,
                    top + 8, on ? VIO : off ? DIM : MUTED);
            if (!off) {
                Tab t = tabs[i];
                // A tab switch closes an open warp cost, resets scroll and target picking, and
                // drops any token price or length edit. refreshBoxes then shows the boxes for the
                // new tab.
                hits.add(new Hit(tx, top + 5, TAB_W, 13, () -> {
                    if (costWarp != null) closeCost();
                    tab = t;
                    scroll = 0;
                    pickingTarget = false;
                    if (tokenEdit != TokenEdit.HINT) {
                        tokenEdit = TokenEdit.HINT;
                        textBox.m_94144_("");
                        m_7522_(null);
                    }
                    refreshBoxes();
                }));
            }
        }

        switch (tab) {
            case NETWORK -> drawNetwork(g);
            case SETTINGS -> drawSettings(g);
            case WARPS -> drawWarps(g);
            case PORTALS -> drawPortals(g);
            case TOKENS -> drawTokens(g);
        }
        drawFooter(g);

        // Widgets get the pointer divided by the scale, so that it matches the scaled pose they
        // are drawn in.
        super.m_88315_(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
        // The dialog is drawn after the widgets so it covers them, and its hits replace all the
        // others.
        if (confirm != null) drawConfirm(g);
        g.m_280168_().m_85849_();
    }

    /**
     * Places every server as a box on an ellipse, with lines from the server marked here to the
     * rest. Below that come a detail panel with the actions for the selected server and a
     * scrolling player list with buttons for each player.
     */
    private void drawNetwork(GuiGraphics g) {
        int sx = left + 10, sy = top + 28, sw = W - 20, sh = 92;
        g.m_280509_(sx, sy, sx + sw, sy + sh, DIM);
        g.m_280509_(sx + 1, sy + 1, sx + sw - 1, sy + sh - 1, SLOT);

        List<AdminData.ServerRow> servers = data.servers();
        int n = servers.size();
        int cx = sx + sw / 2, cy = sy + sh / 2;
        int[] nx = new int[n], ny = new int[n];
        for (int i = 0; i < n; i++) {
            // Servers sit around an ellipse starting at the top; a lone server sits in the centre.
            double a = n == 1 ? 0 : -Math.PI / 2 + (Math.PI * 2 * i) / n;
            // The radii are sw/2 - 48 = 92 across and sh/2 - 16 = 30 down, leaving room for the
            // boxes. Example: four servers get angles of -90, 0, 90 and 180 degrees, which put
            // them at the top, right, bottom and left.
            nx[i] = n == 1 ? cx : cx + (int) (Math.cos(a) * (sw / 2 - 48));
            ny[i] = n == 1 ? cy : cy + (int) (Math.sin(a) * (sh / 2 - 16));
        }
        // The hub is the last server flagged here, or index 0 when none is, and a line runs from
        // it to each other server.
        int hereIndex = 0;
        for (int i = 0; i < n; i++) if (servers.get(i).here()) hereIndex = i;
        for (int i = 0; i < n; i++) {
            if (i == hereIndex) continue;
            line(g, nx[hereIndex], ny[hereIndex], nx[i], ny[i], DIM);
        }
        for (int i = 0; i < n; i++) {
            AdminData.ServerRow s = servers.get(i);
            boolean on = s.name().equals(selectedServer);
            // Box width follows the name at 0.75 scale plus 12, held between 64 and 84.
            int bw = Math.min(84, Math.max(64, (int) (f_96547_.m_92895_(s.name()) * 0.75f) + 12));
            int bh = 20, bx = nx[i] - bw / 2, by = ny[i] - bh / 2;
            // Border is GOLD for this server, BAD for one that is not up, and TQ otherwise.
            g.m_280509_(bx, by, bx + bw, by + bh, s.here() ? GOLD : !s.up() ? BAD : TQ);
            g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, on ? 0xFF0F2A28 : BG);
            small(g, clip(s.name(), bw - 8), bx + 4, by + 3, on ? TQ : TEXT);
            String count = s.up()
                    ? Component.m_237110_("screen.bsp_teleport.admin.players", s.players().size()).getString()
                    : Component.m_237115_("screen.bsp_teleport.admin.restarting").getString();
            small(g, count, bx + 4, by + 11, s.up() ? MUTED : BAD);
            // Picking a server also leaves target picking and starts its player list at the top.
            hits.add(new Hit(bx, by, bw, bh, () -> {
                selectedServer = s.name();
                pickingTarget = false;
                scroll = 0;
            }));
        }

        AdminData.ServerRow sel = selected();
        if (sel == null) return;
        int y = sy + sh + 6;
        g.m_280509_(sx, y, sx + sw, y + 34, DIM);
        g.m_280509_(sx + 1, y + 1, sx + sw - 1, y + 33, SLOT);
        g.m_280056_(f_96547_, sel.name(), sx + 4, y + 3, sel.here() ? GOLD : TEXT, false);

        // Whether going to this server needs access at all.
        boolean needs = data.restricted().stream().anyMatch(r -> r.equalsIgnoreCase(sel.name()));
        String needsLabel = Component.m_237115_("screen.bsp_teleport.admin.needs_access").getString()
                + ": " + Component.m_237115_(needs
                ? "screen.bsp_teleport.admin.on" : "screen.bsp_teleport.admin.off").getString();
        // The toggle sends name;true or name;false, the opposite of what is shown. In read-only
        // mode the action is null, so the button is drawn but not clickable.
        button(g, sx + sw - 4, y + 20, needsLabel, needs ? GOLD : DIM, needs ? GOLD : MUTED,
                data.readOnly() ? null : () -> send(AdminAction.ACCESS_SERVER, sel.name() + ";" + !needs));
        if (!data.accessOn()) {
            small(g, Component.m_237115_("screen.bsp_teleport.admin.access_off").getString(),
                    sx + 4, y + 24, MUTED);
        }
        String who = sel.players().isEmpty()
                ? Component.m_237115_("screen.bsp_teleport.admin.nobody").getString()
                : String.join(", ", sel.players());
        // Player names are clipped to leave room for the buttons on the right, but get never less
        // than 40 units.
        small(g, clip(who, Math.max(40, sw - 130)), sx + 4, y + 13, MUTED);

        if (!data.readOnly()) {
            int bx = sx + sw - 4;
            // Whether any other server is up; "send" needs somewhere to go.
            boolean anotherUp = data.servers().stream()
                    .anyMatch(o -> !o.name().equals(sel.name()) && o.up());
            // Buttons chain leftwards from the right edge, each call returning the left edge for
            // the next one. One of three sets is shown: the target picker, the set for this
            // server, or the set for another server that is up. A server that is neither here nor
            // up gets no buttons.
            if (pickingTarget) {
                bx = button(g, bx, y + 5, Component.m_237115_("screen.bsp_teleport.admin.cancel")
                        .getString(), DIM, MUTED, () -> pickingTarget = false) - 2;
                if (!anotherUp) {
                    String none = Component.m_237115_("screen.bsp_teleport.admin.no_other_server").getString();
                    // The note sits left of the cancel button, right-aligned by its own measured
                    // width.
                    small(g, none, bx - (int) (f_96547_.m_92895_(none) * 0.75f) - 4,
                            y + 8, MUTED);
                }
                for (AdminData.ServerRow other : data.servers()) {
                    if (other.name().equals(sel.name()) || !other.up()) continue;
                    String label = Component.m_237110_("screen.bsp_teleport.admin.send_to",
                            other.name()).getString();
                    // Drop what will not fit rather than walk off the edge of the panel.
                    if (bx - (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) - 8
                            < (sx + 4) + f_96547_.m_92895_(sel.name()) + 4) break;
                    // Asks first, with the player count and both names in the question; yes sends
                    // from;to as SEND_ALL and closes the screen.
                    bx = button(g, bx, y + 5, label, VIO, VIO, () ->
                            ask(Component.m_237110_("screen.bsp_teleport.admin.confirm_send",
                                            sel.players().size(), sel.name(), other.name()).getString(),
                                    () -> go(AdminAction.SEND_ALL, sel.name() + ";" + other.name()))) - 2;
                }
            } else if (sel.here()) {
                if (anotherUp) {
                    bx = button(g, bx, y + 5, Component.m_237115_("screen.bsp_teleport.admin.send_all")
                            .getString(), VIO, VIO, () -> pickingTarget = true) - 2;
                }
                // For this server, bringing everyone sends "*" instead of a server name, after a
                // confirm.
                button(g, bx, y + 5, Component.m_237115_("screen.bsp_teleport.admin.bring_everyone")
                        .getString(), VIO, VIO, () -> ask(Component
                        .m_237115_("screen.bsp_teleport.admin.confirm_bring_all").getString(),
                        () -> go(AdminAction.BRING_ALL, "*")));
            } else if (sel.up()) {
                bx = button(g, bx, y + 5, Component.m_237115_("screen.bsp_teleport.admin.go").getString(),
                        TQ, TQ, () -> go(AdminAction.GO_SERVER, sel.name())) - 2;
                if (anotherUp) {
                    bx = button(g, bx, y + 5, Component.m_237115_("screen.bsp_teleport.admin.send_all")
                            .getString(), DIM, MUTED, () -> pickingTarget = true) - 2;
                }
                // For another server, bring sends that server's name after a confirm showing its
                // player count.
                button(g, bx, y + 5, Component.m_237115_("screen.bsp_teleport.admin.bring_all")
                        .getString(), VIO, VIO, () -> ask(Component
                        .m_237110_("screen.bsp_teleport.admin.confirm_bring", sel.players().size(), sel.name())
                        .getString(), () -> go(AdminAction.BRING_ALL, sel.name())));
            }
        }

        // The player list is paged by the scroll position.
        y += 38;
        // Rows stop 24 units above the panel bottom so they stay clear of the footer.
        int bottom = top + H - 24;
        int i = 0;
        for (String name : sel.players()) {
            // Skips the first scroll players. Example: with scroll 2 and five players, the third
            // to the fifth are drawn, as far as room allows.
            if (i++ < scroll) continue;
            if (y + 16 > bottom) break;
            g.m_280509_(sx, y, sx + sw, y + 14, DIM);
            g.m_280509_(sx + 1, y + 1, sx + sw - 1, y + 13, SLOT);
            g.m_280056_(f_96547_, name, sx + 4, y + 3, TEXT, false);
            if (!data.readOnly()) {
                int bx = sx + sw - 4;
                // Buttons from right to left: last position, go to, bring; each sends the player's
                // name and closes the screen.
                bx = button(g, bx, y + 1, Component.m_237115_("screen.bsp_teleport.admin.last").getString(),
                        DIM, MUTED, () -> go(AdminAction.GO_OFFLINE, name)) - 2;
                bx = button(g, bx, y + 1, Component.m_237115_("screen.bsp_teleport.admin.go_to").getString(),
                        TQ, TQ, () -> go(AdminAction.GO_PLAYER, name)) - 2;
                button(g, bx, y + 1, Component.m_237115_("screen.bsp_teleport.admin.bring").getString(),
                        VIO, VIO, () -> go(AdminAction.BRING_PLAYER, name));
            }
            y += 16;
        }
    }

    /**
     * Lists settings by kind: BOOL as an on/off switch, INT as the value between - and +, and any
     * other kind as its value with a set button that sends the shared text box. The box sits in
     * the bottom row, next to the saved note and reload.
     */
    private void drawSettings(GuiGraphics g) {
        int y = top + 28, bottom = top + H - 44;
        int i = 0;
        for (AdminData.Setting s : data.settings()) {
            if (i++ < scroll) continue;
            if (y + 16 > bottom) break;
            g.m_280509_(left + 10, y, left + W - 10, y + 14, DIM);
            g.m_280509_(left + 11, y + 1, left + W - 11, y + 13, SLOT);
            small(g, clip(Component.m_237115_("screen.bsp_teleport.admin.setting." + s.id()).getString(), 150),
                    left + 14, y + 4, TEXT);
            int bx = left + W - 14;
            switch (s.kind()) {
                case "BOOL" -> {
                    // The switch sends id;true or id;false, the opposite of what is shown.
                    boolean on = Boolean.parseBoolean(s.value());
                    button(g, bx, y + 1, Component.m_237115_(on
                            ? "screen.bsp_teleport.admin.on" : "screen.bsp_teleport.admin.off").getString(),
                            on ? OK : DIM, on ? OK : MUTED, data.readOnly() ? null : () ->
                                    send(AdminAction.SET_SETTING, s.id() + ";" + !on));
                }
                case "INT" -> {
                    // A value that does not parse counts as 0. Steps stay inside the setting's
                    // range: with value 9, step 2, min 0 and max 10, + sends 10 and - sends 7.
                    int v = parse(s.value());
                    bx = button(g, bx, y + 1, "+", DIM, TQ, data.readOnly() ? null : () ->
                            send(AdminAction.SET_SETTING, s.id() + ";" + Math.min(s.max(), v + s.step()))) - 2;
                    String text = s.value();
                    // The value is drawn between the buttons, and the - button is placed left of
                    // its measured width.
                    int tw = (int) (f_96547_.m_92895_(text) * 0.75f) + 6;
                    small(g, text, bx - tw + 3, y + 4, GOLD);
                    bx -= tw + 2;
                    button(g, bx, y + 1, "-", DIM, TQ, data.readOnly() ? null : () ->
                            send(AdminAction.SET_SETTING, s.id() + ";" + Math.max(s.min(), v - s.step())));
                }
                default -> {
                    small(g, clip(s.value().isEmpty() ? "-" : s.value(), 90), bx - 110, y + 4, GOLD);
                    if (!data.readOnly()) {
                        button(g, bx, y + 1, Component.m_237115_("screen.bsp_teleport.admin.set").getString(),
                                GOLD, GOLD, () -> {
                                    // Sends what the shared box holds, trimmed and possibly empty,
                                    // then clears the box.
                                    send(AdminAction.SET_SETTING, s.id() + ";" + textBox.m_94155_().trim());
                                    textBox.m_94144_("");
                                });
                    }
                }
            }
            y += 16;
        }
        // Placed again every frame, because other tabs move the same box.
        textBox.m_252865_(left + 10);
        textBox.m_93674_(120);
        textBox.m_257771_(Component.m_237119_());
        textBox.m_253211_(top + H - 42);
        if (!data.readOnly()) {
            small(g, Component.m_237115_("screen.bsp_teleport.admin.saved").getString(),
                    left + 136, top + H - 38, MUTED);
            // Reload sends an empty argument.
            button(g, left + W - 10, top + H - 41, Component.m_237115_("screen.bsp_teleport.admin.reload")
                    .getString(), DIM, MUTED, () -> send(AdminAction.RELOAD, ""));
        }
    }

    /**
     * Shows the rule editor for accessWarp, or else the warp list with either the cost editor or
     * the new-warp row at the bottom. A rule editor whose warp has left the snapshot falls back to
     * the list.
     */
    private void drawWarps(GuiGraphics g) {
        if (accessWarp != null) {
            AdminData.WarpRow editing = data.warps().stream()
                    .filter(w -> w.name().equals(accessWarp)).findFirst().orElse(null);
            // Returning here keeps the list from being drawn under the editor.
            if (editing != null) { drawWarpRules(g, editing); return; }
            accessWarp = null;
            refreshBoxes();
        }
        // The list can change under us; a price field for a warp that no longer exists
        // has nowhere to write to.
        if (costWarp != null && data.warps().stream().noneMatch(w -> w.name().equals(costWarp))) {
            closeCost();
        }

        int y = top + 28, bottom = top + H - 44;
        int i = 0;
        for (AdminData.WarpRow w : data.warps()) {
            if (i++ < scroll) continue;
            // Rows are 18 units tall and stop 44 above the bottom, leaving the editor row free.
            if (y + 18 > bottom) break;
            g.m_280509_(left + 10, y, left + W - 10, y + 16, DIM);
            g.m_280509_(left + 11, y + 1, left + W - 11, y + 15, SLOT);
            // The warp's icon; clicking it sends an icon request for the warp.
            g.m_280480_(Icons.stack(w.icon(), "minecraft:ender_pearl"), left + 12, y);
            if (!data.readOnly()) hits.add(new Hit(left + 11, y, 18, 16,
                    () -> send(AdminAction.WARP_ICON, w.name())));
            // Subtitle: the server when it is another one, the cost when read-only, then the flags.
            String sub = (w.server().equals(data.server()) ? "" : w.server() + "  ")
                    + (data.readOnly() && w.cost() > 0 ? costLabel(w.cost(), w.pieces()) + "  " : "")
                    + Component.m_237115_(w.restricted()
                    ? "screen.bsp_teleport.admin.restricted" : "screen.bsp_teleport.admin.open").getString()
                    + (w.portal() ? "  " + Component.m_237115_("screen.bsp_teleport.admin.portal").getString() : "");
            int bx = left + W - 14;
            if (!data.readOnly()) {
                // Buttons from right to left: delete after a confirm, access rules, portal flag,
                // restricted or open, cost, move here. Each flag button sends name;the opposite of
                // its current state.
                bx = button(g, bx, y + 2, Component.m_237115_("screen.bsp_teleport.admin.del").getString(),
                        BAD, BAD, () -> ask(Component.m_237110_("screen.bsp_teleport.admin.confirm_del", w.name())
                                .getString(), () -> send(AdminAction.DEL_WARP, w.name()))) - 2;
                bx = button(g, bx, y + 2, Component.m_237115_("screen.bsp_teleport.admin.access_btn")
                        .getString(), w.rules().isEmpty() ? DIM : VIO, w.rules().isEmpty() ? MUTED : VIO,
                        () -> { if (costWarp != null) closeCost(); accessWarp = w.name(); scroll = 0; refreshBoxes(); }) - 2;
                bx = button(g, bx, y + 2, "P", w.portal() ? VIO : DIM, w.portal() ? VIO : MUTED, () ->
                        send(AdminAction.WARP_PORTAL, w.name() + ";" + !w.portal())) - 2;
                bx = button(g, bx, y + 2, w.restricted() ? "R" : "O", w.restricted() ? VIO : DIM,
                        w.restricted() ? VIO : MUTED, () ->
                                send(AdminAction.WARP_RESTRICT, w.name() + ";" + !w.restricted())) - 2;
                bx = button(g, bx, y + 2, costLabel(w.cost(), w.pieces()), GOLD, GOLD,
                        () -> openCost(w)) - 2;
                bx = button(g, bx, y + 2, Component.m_237115_("screen.bsp_teleport.admin.move_here")
                        .getString(), DIM, MUTED, () -> send(AdminAction.MOVE_WARP, w.name())) - 2;
            }
            // Go is drawn even in read-only mode, and its left edge bounds the width of the name
            // and subtitle.
            int gx = button(g, bx, y + 2, Component.m_237115_("screen.bsp_teleport.admin.go").getString(),
                    TQ, TQ, () -> go(AdminAction.GO_WARP, w.name()));
            small(g, clip(w.name(), gx - (left + 30) - 4), left + 30, y + 2, TEXT);
            small(g, clip(sub, gx - (left + 30) - 4), left + 30, y + 9,
                    w.portal() ? VIO : w.server().equals(data.server()) ? MUTED : VIO);
            y += 18;
        }

        if (costWarp != null) {
            // Cost editor: amount box, pieces/coins toggle, save and cancel.
            int sy = top + H - 42;
            small(g, clip(Component.m_237110_("screen.bsp_teleport.admin.cost_of", costWarp)
                    .getString().toUpperCase(), 92), left + 10, sy + 4, GOLD);
            textBox.m_252865_(left + 104);
            textBox.m_253211_(sy);
            textBox.m_93674_(44);
            textBox.m_257771_(Component.m_237113_("0"));
            // Cancel and save chain leftwards from the right edge, while the unit toggles start
            // from a fixed point. The help text gets the gap between them, and only when more than
            // 24 units are left.
            int sx = button(g, left + W - 10, sy + 1,
                    Component.m_237115_("screen.bsp_teleport.admin.cancel").getString(), DIM, MUTED,
                    this::closeCost) - 3;
            sx = button(g, sx, sy + 1, Component.m_237115_("screen.bsp_teleport.admin.save").getString(),
                    TQ, TQ, this::saveCost);
            String pieces = Component.m_237115_("screen.bsp_teleport.admin.pieces").getString();
            String coins = Component.m_237115_("screen.bsp_teleport.admin.coins").getString();
            // button takes a right edge, so adding keyWidth puts the pieces button's left edge at
            // left + 152.
            int px = left + 152 + keyWidth(pieces);
            button(g, px, sy + 1, pieces, costPieces ? TQ : DIM, costPieces ? TQ : MUTED,
                    () -> costPieces = true);
            px += 3 + keyWidth(coins);
            button(g, px, sy + 1, coins, costPieces ? DIM : GOLD, costPieces ? MUTED : GOLD,
                    () -> costPieces = false);
            int room = sx - (px + 4) - 4;
            if (room > 24) {
                small(g, clip(Component.m_237115_("screen.bsp_teleport.admin.cost_help")
                        .getString(), room), px + 4, sy + 4, MUTED);
            }
            // Returns before the new-warp row, which uses the same bottom strip.
            return;
        }
        nameBox.m_252865_(left + 10);
        nameBox.m_93674_(90);
        nameBox.m_257771_(Component.m_237115_("screen.bsp_teleport.band.name_hint"));
        nameBox.m_253211_(top + H - 42);
        if (!data.readOnly()) {
            button(g, left + W - 10, top + H - 41, Component.m_237115_("screen.bsp_teleport.admin.set_warp")
                    .getString(), GOLD, GOLD, () -> {
                        // A new warp is sent as name;0;false, and the name box is cleared.
                        send(AdminAction.SET_WARP, nameBox.m_94155_().trim() + ";0;false");
                        nameBox.m_94144_("");
                    });
        }
    }

    /**
     * Lists one warp's rules with delete buttons, then a row of kind chips and the input boxes for
     * the chosen kind. The index sent on delete is the rule's position in the list parsed from the
     * snapshot.
     */
    private void drawWarpRules(GuiGraphics g, AdminData.WarpRow w) {
        // The access rule editor for one warp, using the portal rule texts and format.
        int y = top + 28;
        small(g, Component.m_237110_("screen.bsp_teleport.admin.rules_of", w.name()).getString().toUpperCase(),
                left + 10, y, VIO);
        button(g, left + W - 10, y - 2, Component.m_237115_("screen.bsp_teleport.admin.back").getString(),
                DIM, MUTED, () -> { accessWarp = null; refreshBoxes(); });
        y += 12;
        small(g, Component.m_237115_("screen.bsp_teleport.portal.rules_help").getString(), left + 10, y, MUTED);
        y += 10;

        List<AccessRule> rules = AccessRule.parseList(w.rules());
        if (rules.isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.portal.rules_none").getString(), left + 12, y + 2, DIM);
            y += 14;
        }
        for (int i = 0; i < rules.size(); i++) {
            // Rules that would come within 64 units of the panel bottom are counted as +N.
            // Example: seven rules with room for four show four rows and +3.
            if (y + 14 > top + H - 64) {
                small(g, "+" + (rules.size() - i), left + 14, y + 3, MUTED);
                y += 14;
                break;
            }
            g.m_280509_(left + 10, y, left + W - 10, y + 12, DIM);
            g.m_280509_(left + 11, y + 1, left + W - 11, y + 11, SLOT);
            OpenHours hours = rules.get(i).hours();
            // A time rule gets a bar with its own description; any other rule is described on one
            // line.
            if (hours != null) {
                small(g, "time", left + 14, y + 3, TEXT);
                HoursBar.draw(g, left + 36, y + 3, 70, 6, hours, -1);
                small(g, clip(hours.describe(), 150), left + 112, y + 3, TEXT);
            } else small(g, clip(rules.get(i).describe(), 230), left + 14, y + 3, TEXT);
            if (!data.readOnly()) {
                int index = i;
                button(g, left + W - 14, y, Component.m_237115_("screen.bsp_teleport.admin.del").getString(),
                        BAD, BAD, () -> send(AdminAction.WARP_RULE_DEL, w.name() + ";" + index));
            }
            y += 14;
        }
        if (data.readOnly()) return;

        y += 4;
        int px = left + 10;
        // Each chip sets warpRuleKind, and the chip that matches it is highlighted.
        for (String kind : new String[]{"RANK", "ITEM", "NODE", "COINS", "PIECES", "TOKEN", "TIME"}) {
            boolean on = kind.equals(warpRuleKind);
            String label = Component.m_237115_("screen.bsp_teleport.portal.rule." + kind.toLowerCase()).getString();
            int pw = (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
            g.m_280509_(px, y, px + pw, y + 12, on ? VIO : DIM);
            g.m_280509_(px + 1, y + 1, px + pw - 1, y + 11, SLOT);
            small(g, label.toUpperCase(), px + 4, y + 3, on ? VIO : MUTED);
            hits.add(new Hit(px, y, pw, 12, () -> warpRuleKind = kind));
            px += pw + 3;
        }
        y += 16;
        nameBox.m_252865_(left + 12);
        nameBox.m_253211_(y);
        nameBox.m_93674_(120);
        nameBox.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.rule_value"));
        textBox.m_252865_(left + 136);
        textBox.m_253211_(y);
        textBox.m_93674_(36);
        textBox.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.rule_count"));
        boolean time = warpRuleKind.equals("TIME");
        // Box visibility is set here every frame, overriding refreshBoxes. The value box shows for
        // TIME, RANK, NODE and ITEM, and the count box for TIME, ITEM, COINS and PIECES, so TOKEN
        // shows neither.
        nameBox.f_93624_ = time || warpRuleKind.equals("RANK") || warpRuleKind.equals("NODE")
                || warpRuleKind.equals("ITEM");
        textBox.f_93624_ = time || warpRuleKind.equals("ITEM") || warpRuleKind.equals("COINS") || warpRuleKind.equals("PIECES");
        // For TIME both boxes are narrowed and hold the from and to times, with a "to" label
        // between them.
        if (time) {
            nameBox.m_93674_(44);
            nameBox.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.time_hint"));
            small(g, Component.m_237115_("screen.bsp_teleport.portal.to").getString(), left + 60, y + 3, MUTED);
            textBox.m_252865_(left + 74);
            textBox.m_93674_(44);
            textBox.m_257771_(Component.m_237115_("screen.bsp_teleport.portal.time_hint"));
            small(g, clip(Component.m_237115_("screen.bsp_teleport.admin.rule_time_help").getString(), 130),
                    left + 124, y + 3, MUTED);
        } else if (warpRuleKind.equals("ITEM")) {
            button(g, left + 230, y + 1, Component.m_237115_("screen.bsp_teleport.portal.rule_consume")
                            .getString(), warpRuleConsume ? OK : DIM, warpRuleConsume ? OK : MUTED,
                    () -> warpRuleConsume = !warpRuleConsume);
        } else if (warpRuleKind.equals("TOKEN")) {
            // Points to the tokens tab, where a token gets assigned to this warp.
            small(g, Component.m_237115_("screen.bsp_teleport.admin.kind.warp").getString()
                            + " " + w.name() + ": " + Component.m_237115_("screen.bsp_teleport.admin.tokens_list")
                            .getString().toLowerCase(),
                    left + 12, y + 3, MUTED);
        }
        button(g, left + W - 14, y + 1, Component.m_237115_("screen.bsp_teleport.portal.rule_add").getString(),
                TQ, TQ, () -> {
                    // Argument: warp;kind;value;count;consume. TIME joins the two boxes as from-to
                    // in the value and sends an empty count: 9 and 17 give value 9-17. Both boxes
                    // are cleared after sending.
                    send(AdminAction.WARP_RULE_ADD, w.name() + ";" + warpRuleKind + ";"
                            + (time ? nameBox.m_94155_().trim() + "-" + textBox.m_94155_().trim() : nameBox.m_94155_().trim())
                            + ";" + (time ? "" : textBox.m_94155_().trim()) + ";" + warpRuleConsume);
                    nameBox.m_94144_("");
                    textBox.m_94144_("");
                });
    }

    /**
     * Shows portals as a map, with link and lead lines and the row of one selected portal, or as a
     * list grouped under server headers. The map draws every portal at once, so only the list uses
     * scroll.
     */
    private void drawPortals(GuiGraphics g) {
        int y = top + 28;
        small(g, clip(Component.m_237115_("screen.bsp_teleport.admin.portals_help").getString(), 240),
                left + 10, y, MUTED);
        button(g, left + W - 10, y - 2, Component.m_237115_(portalMap
                ? "screen.bsp_teleport.admin.list" : "screen.bsp_teleport.admin.map").getString(),
                VIO, VIO, () -> { portalMap = !portalMap; scroll = 0; });
        y += 12;

        List<AdminData.PortalEntry> portals = data.portals();
        if (portals.isEmpty()) {
            small(g, Component.m_237115_("screen.bsp_teleport.admin.portals_none").getString(),
                    left + 12, y + 4, MUTED);
            return;
        }

        int bottom = top + H - 24;
        if (portalMap) {
            // Portals sit around an ellipse, joined where they share a link id or lead to one another,
            // each boxed in its status colour.
            int sx = left + 10, sw = W - 20, sh = 96;
            g.m_280509_(sx, y, sx + sw, y + sh, DIM);
            g.m_280509_(sx + 1, y + 1, sx + sw - 1, y + sh - 1, SLOT);
            int n = portals.size();
            int cx = sx + sw / 2, cy = y + sh / 2;
            int[] nx = new int[n], ny = new int[n];
            for (int i = 0; i < n; i++) {
                double a = -Math.PI / 2 + (Math.PI * 2 * i) / n;
                // Same ellipse as the network map, with radii sw/2 - 52 = 88 and sh/2 - 14 = 34; a
                // lone portal sits in the centre.
                nx[i] = n == 1 ? cx : cx + (int) (Math.cos(a) * (sw / 2 - 52));
                ny[i] = n == 1 ? cy : cy + (int) (Math.sin(a) * (sh / 2 - 14));
            }
            // Portals sharing a link id are joined.
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    // An empty link id joins nothing, even when several portals share it.
                    if (!portals.get(i).linkId().isEmpty()
                            && portals.get(i).linkId().equals(portals.get(j).linkId())) {
                        line(g, nx[i], ny[i], nx[j], ny[j], VIO);
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                for (String target : portals.get(i).leadsTo()) {
                    for (int j = 0; j < n; j++) {
                        if (j == i || !portals.get(j).id().equals(target)) continue;
                        line(g, nx[i], ny[i], nx[j], ny[j], VIO);
                        // A square near the target end, so the line reads in a direction.
                        int ax = nx[i] + (nx[j] - nx[i]) * 4 / 5, ay = ny[i] + (ny[j] - ny[i]) * 4 / 5;
                        g.m_280509_(ax - 2, ay - 2, ax + 2, ay + 2, VIO);
                    }
                }
            }
            // Keeps a valid selection: the first portal when none is chosen or the chosen one is
            // gone.
            if (selectedPortal.isEmpty() || portals.stream().noneMatch(p -> p.id().equals(selectedPortal))) {
                selectedPortal = portals.get(0).id();
            }
            for (int i = 0; i < n; i++) {
                AdminData.PortalEntry p = portals.get(i);
                boolean on = p.id().equals(selectedPortal);
                int bw = Math.min(80, Math.max(60, (int) (f_96547_.m_92895_(p.name()) * 0.75f) + 10));
                int bh = 18, bx = nx[i] - bw / 2, by = ny[i] - bh / 2;
                g.m_280509_(bx, by, bx + bw, by + bh, portalColour(p));
                g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, on ? 0xFF0F2A28 : BG);
                small(g, clip(p.name(), bw - 6), bx + 3, by + 2, on ? TQ : TEXT);
                small(g, clip(p.server(), bw - 6), bx + 3, by + 10,
                        p.server().equals(data.server()) ? GOLD : MUTED);
                hits.add(new Hit(bx, by, bw, bh, () -> selectedPortal = p.id()));
            }
            // The detail row under the map includes the portal's server.
            y += sh + 4;
            for (AdminData.PortalEntry p : portals) {
                if (p.id().equals(selectedPortal)) portalRow(g, y, p, true);
            }
            return;
        }

        // A header is drawn whenever the server differs from the entry before, so only runs of the
        // same server are grouped; a server split over two runs gets two headers.
        String lastServer = null;
        int i = 0;
        for (AdminData.PortalEntry p : portals) {
            if (!p.server().equals(lastServer)) {
                lastServer = p.server();
                // Headers take a scroll index just as rows do, which is why the scroll count adds
                // one per server.
                if (i++ >= scroll) {
                    if (y + 10 > bottom) return;
                    small(g, p.server().toUpperCase()
                                    + (p.server().equals(data.server())
                                    ? "  (" + Component.m_237115_("screen.bsp_teleport.admin.this_server")
                                    .getString() + ")" : ""),
                            left + 12, y, GOLD);
                    y += 10;
                }
            }
            if (i++ < scroll) continue;
            if (y + 18 > bottom) break;
            portalRow(g, y, p, false);
            y += 20;
        }
    }

    /**
     * READY colours by the doors, TQ when open, BAD when locked, GOLD otherwise. NO_DESTINATION,
     * WAITING, MISSING and LINK_IN_USE are GOLD, and any other status is BAD.
     */
    private int portalColour(AdminData.PortalEntry p) {
        return switch (p.status()) {
            case "READY" -> "open".equals(p.doors()) ? TQ : "locked".equals(p.doors()) ? BAD : GOLD;
            case "NO_DESTINATION", "WAITING", "MISSING", "LINK_IN_USE" -> GOLD;
            default -> BAD;
        };
    }

    private void portalRow(GuiGraphics g, int y, AdminData.PortalEntry p, boolean withServer) {
        g.m_280509_(left + 10, y, left + W - 10, y + 18, DIM);
        g.m_280509_(left + 11, y + 1, left + W - 11, y + 17, SLOT);
        small(g, clip(p.name(), 150), left + 14, y + 3, TEXT);
        // Example: status NO_DESTINATION with doors locked reads "no destination, locked".
        String state = p.status().toLowerCase().replace('_', ' ')
                + (p.doors().isEmpty() ? "" : ", " + p.doors());
        small(g, clip((withServer ? p.server() + "  " : "")
                        + p.x() + "," + p.y() + "," + p.z() + "  " + state
                        + "  " + p.destination(), 150),
                left + 14, y + 11, portalColour(p));

        int bx = left + W - 14;
        if (!data.readOnly()) {
            // Lock or unlock, close now and open now, right on the portal's row.
            boolean locked = "locked".equals(p.doors());
            bx = button(g, bx, y + 3, Component.m_237115_(locked
                            ? "screen.bsp_teleport.admin.unlock" : "screen.bsp_teleport.admin.lock").getString(),
                    locked ? BAD : DIM, locked ? BAD : MUTED, () ->
                            send(AdminAction.PORTAL_COMMAND, p.id() + ";" + (locked ? "unlock" : "lock"))) - 2;
            bx = button(g, bx, y + 3, Component.m_237115_("screen.bsp_teleport.admin.close_now")
                    .getString(), DIM, MUTED, () -> send(AdminAction.PORTAL_COMMAND, p.id() + ";close")) - 2;
            bx = button(g, bx, y + 3, Component.m_237115_("screen.bsp_teleport.admin.open_now")
                    .getString(), DIM, OK, () -> send(AdminAction.PORTAL_COMMAND, p.id() + ";open")) - 2;
        }
        // Go is shown even in read-only mode and closes the screen.
        button(g, bx, y + 3, Component.m_237115_("screen.bsp_teleport.admin.go").getString(),
                TQ, TQ, () -> go(AdminAction.GO_PORTAL, p.id()));
    }

    /**
     * A place a token can go; kind is one of server, portal, warp or region, and also completes
     * its translation key.
     */
    private record Target(String kind, String name) {}

    /** The things a token can be assigned to. */
    private List<Target> targets() {
        List<Target> out = new ArrayList<>();
        for (String s : data.restricted()) out.add(new Target("server", s));
        List<String> seen = new ArrayList<>();
        for (AdminData.PortalEntry p : data.portals()) {
            if (!seen.contains(p.name().toLowerCase())) {
                seen.add(p.name().toLowerCase());
                out.add(new Target("portal", p.name()));
            }
        }
        for (AdminData.WarpRow w : data.warps()) out.add(new Target("warp", w.name()));
        // Regions are known here only from the tokens already assigned to them.
        for (AdminData.TokenRow t : data.tokens()) {
            if ("region".equals(t.kind()) && out.stream()
                    .noneMatch(x -> x.kind().equals("region") && x.name().equalsIgnoreCase(t.target()))) {
                out.add(new Target("region", t.target()));
            }
        }
        return out;
    }

    /**
     * First token assigned to this kind and target, matching the target ignoring case; null when
     * none is.
     */
    private @Nullable AdminData.TokenRow tokenOf(String kind, String target) {
        for (AdminData.TokenRow t : data.tokens()) {
            if (t.kind().equals(kind) && t.target().equalsIgnoreCase(target)) return t;
        }
        return null;
    }

    /**
     * On the left, a grid of tokens with an info panel and a text box for the picked one; on the
     * right, the targets, where a click assigns the picked token. Token edits fall back to the
     * hint whenever the picked token is not assigned.
     */
    private void drawTokens(GuiGraphics g) {
        int y = top + 28;
        small(g, clip(Component.m_237115_("screen.bsp_teleport.admin.tokens_help").getString(), W - 20),
                left + 10, y, MUTED);
        y += 12;

        int lx = left + 10;
        small(g, Component.m_237115_("screen.bsp_teleport.admin.tokens_list").getString().toUpperCase(),
                lx, y, MUTED);
        int gy = y + 10;
        for (AdminData.TokenRow t : data.tokens()) {
            // The grid has 7 columns with a 19-unit pitch. Example: token 9 is index 8, which is
            // column 1, row 1, drawn at lx + 19, gy + 19.
            int i = t.token() - 1;
            int cx = lx + (i % 7) * 19, cy = gy + (i / 7) * 19;
            boolean picked = t.token() == pickedToken;
            boolean assigned = !t.kind().isEmpty();
            g.m_280509_(cx, cy, cx + 18, cy + 18, picked ? TQ : assigned ? VIO : DIM);
            g.m_280509_(cx + 1, cy + 1, cx + 17, cy + 17, picked ? 0xFF0F2A28 : SLOT);
            // ACCESS_TOKENS is indexed by token number minus one, the same index the grid uses.
            g.m_280480_(new ItemStack(ModItems.ACCESS_TOKENS[i].get()), cx + 1, cy + 1);
            // Tokens that are neither assigned nor picked get an extra fill over their icon.
            if (!assigned && !picked) g.m_280509_(cx + 1, cy + 1, cx + 17, cy + 17, 0x90000000);
            int n = t.token();
            hits.add(new Hit(cx, cy, 18, 18, () -> {
                // Clicking the picked token unpicks it; any price or length edit returns to the
                // hint.
                pickedToken = pickedToken == n ? 0 : n;
                if (tokenEdit != TokenEdit.HINT) { tokenEdit = TokenEdit.HINT; textBox.m_94144_(""); refreshBoxes(); }
            }));
        }

        // Info panel under the grid for the picked token.
        int infoY = gy + 57 + 2;
        // tokens() is read by position, so token n is expected at index n - 1.
        AdminData.TokenRow picked = pickedToken > 0 ? data.tokens().get(pickedToken - 1) : null;
        int lw = 140;
        g.m_280509_(lx, infoY, lx + lw, infoY + 58, DIM);
        g.m_280509_(lx + 1, infoY + 1, lx + lw - 1, infoY + 57, SLOT);
        boolean assignedPick = picked != null && !picked.kind().isEmpty();
        if (picked == null) {
            small(g, Component.m_237115_("screen.bsp_teleport.admin.token_free").getString(),
                    lx + 4, infoY + 4, MUTED);
        } else {
            small(g, Component.m_237110_("screen.bsp_teleport.admin.token_picked",
                    TokenAssignment.roman(picked.token())).getString().toUpperCase(), lx + 4, infoY + 4, TQ);
            small(g, assignedPick
                            ? clip(Component.m_237115_("screen.bsp_teleport.admin.kind." + picked.kind()).getString()
                            + " " + picked.target(), lw - 8)
                            : Component.m_237115_("screen.bsp_teleport.admin.token_free").getString(),
                    lx + 4, infoY + 13, assignedPick ? VIO : MUTED);
            if (assignedPick) drawTokenPrices(g, picked, lx + 4, infoY + 22, lw - 8);
            if (assignedPick && !data.readOnly()) {
                // Clear the token, or ask for a stack of full or rent tokens.
                int n = picked.token();
                int bx = lx + lw - 4;
                bx = button(g, bx, infoY + 46, Component.m_237115_(
                        "screen.bsp_teleport.admin.clear").getString(), BAD, BAD,
                        () -> send(AdminAction.TOKEN_CLEAR, String.valueOf(n))) - 2;
                bx = button(g, bx, infoY + 46, Component.m_237115_(
                        "screen.bsp_teleport.admin.full_stack").getString(), GOLD, GOLD,
                        () -> send(AdminAction.TOKEN_STACK, n + ";full;0")) - 2;
                button(g, bx, infoY + 46, Component.m_237115_(
                        "screen.bsp_teleport.admin.rent_stack").getString(), GOLD, GOLD,
                        () -> send(AdminAction.TOKEN_STACK, n + ";rent;0"));
            }
        }
        // Price and length edits apply only to an assigned token, so one left open after a clear
        // or a change of pick is dropped here.
        if (!assignedPick && tokenEdit != TokenEdit.HINT) {
            tokenEdit = TokenEdit.HINT;
            textBox.m_94144_("");
            refreshBoxes();
        }

        int rx = left + 10 + lw + 8, rw = W - 20 - lw - 8;
        // The text box under the panel takes the hint, a price or a rental length.
        boolean pricing = tokenEdit == TokenEdit.RENT_PRICE || tokenEdit == TokenEdit.FULL_PRICE;
        textBox.m_252865_(lx);
        textBox.m_253211_(infoY + 60);
        // Narrowed by 40 while pricing, to leave room for the unit button.
        textBox.m_93674_(lw - 30 - (pricing ? 40 : 0));
        textBox.m_257771_(Component.m_237115_(switch (tokenEdit) {
            case LENGTH -> "screen.bsp_teleport.admin.length_hint";
            case HINT -> "screen.bsp_teleport.admin.hint";
            default -> "screen.bsp_teleport.admin.price_hint";
        }));
        nameBox.m_252865_(rx);
        nameBox.m_253211_(top + H - 40);
        nameBox.m_93674_(rw - 44);
        if (!data.readOnly() && picked != null) {
            int n = picked.token();
            // Set saves through saveTokenEdit, as Enter does.
            int sx = button(g, lx + lw, infoY + 61,
                    Component.m_237115_("screen.bsp_teleport.admin.set").getString(),
                    TQ, TQ, () -> saveTokenEdit(picked)) - 2;
            if (pricing) {
                button(g, sx, infoY + 61, Component.m_237115_(editPieces
                        ? "screen.bsp_teleport.shop.pieces" : "screen.bsp_teleport.shop.coins").getString(),
                        GOLD, GOLD, () -> editPieces = !editPieces);
            }
            // Assign region sends token;region;typed id, but only when the name box is not blank.
            button(g, rx + rw, top + H - 39,
                    Component.m_237115_("screen.bsp_teleport.admin.assign_region").getString(),
                    VIO, VIO, () -> {
                        if (!nameBox.m_94155_().trim().isEmpty()) {
                            send(AdminAction.TOKEN_ASSIGN, n + ";region;" + nameBox.m_94155_().trim());
                            nameBox.m_94144_("");
                        }
                    });
        }

        small(g, Component.m_237115_("screen.bsp_teleport.admin.targets").getString().toUpperCase(),
                rx, y, MUTED);
        int ry = y + 10, bottom = top + H - 44;
        int i = 0;
        for (Target t : targets()) {
            if (i++ < scroll) continue;
            if (ry + 20 > bottom) break;
            // A target that already holds a token shows it, found by tokenOf ignoring case.
            AdminData.TokenRow has = tokenOf(t.kind(), t.name());
            g.m_280509_(rx, ry, rx + rw, ry + 18, has != null ? VIO : DIM);
            g.m_280509_(rx + 1, ry + 1, rx + rw - 1, ry + 17, SLOT);
            if (has != null) g.m_280480_(new ItemStack(ModItems.ACCESS_TOKENS[has.token() - 1].get()), rx + 2, ry + 1);
            small(g, clip(t.name(), rw - 50), rx + 22, ry + 3, TEXT);
            small(g, Component.m_237115_("screen.bsp_teleport.admin.kind." + t.kind()).getString()
                            + (has != null ? "  " + TokenAssignment.roman(has.token())
                            : pickedToken > 0 ? "  " + Component.m_237115_("screen.bsp_teleport.admin.place").getString() : ""),
                    rx + 22, ry + 11, has != null ? VIO : pickedToken > 0 ? TQ : MUTED);
            // Targets are clickable only when a token is picked and the snapshot is not read-only.
            if (!data.readOnly() && pickedToken > 0) {
                int n = pickedToken;
                // Clicking a target assigns the picked token to it.
                hits.add(new Hit(rx, ry, rw, 18,
                        () -> send(AdminAction.TOKEN_ASSIGN, n + ";" + t.kind() + ";" + t.name())));
            }
            ry += 20;
        }
    }

    /**
     * The rent and full price rows of a token: each with an on/off switch and its price,
     * and the rent row with the rental length between - and +.
     */
    private void drawTokenPrices(GuiGraphics g, AdminData.TokenRow t, int x, int y, int w) {
        TokenPrice p = t.price();
        boolean edit = !data.readOnly();
        int n = t.token();
        // The rent row is drawn at y and the full row at y + 12.
        for (boolean full : new boolean[]{false, true}) {
            int ry = full ? y + 12 : y;
            boolean on = p.sells(full);
            String tier = Component.m_237115_(full
                    ? "screen.bsp_teleport.shop.full" : "screen.bsp_teleport.shop.rent").getString();

            // The switch is placed by its own width, so what follows starts right after it.
            String toggle = tier + " " + Component.m_237115_(on
                    ? "screen.bsp_teleport.shop.on" : "screen.bsp_teleport.shop.off").getString();
            // The switch sends token;rent or full;the flipped state;the current price;the current
            // unit. after ends up 3 units past the switch's right edge, since button returns the
            // left edge.
            int after = button(g, x + keyWidth(toggle), ry, toggle, on ? TQ : DIM, on ? TQ : MUTED,
                    edit ? () -> send(AdminAction.TOKEN_PRICE, n + ";" + (full ? "full" : "rent")
                            + ";" + !on + ";" + p.price(full) + ";" + p.pieces(full)) : null)
                    + keyWidth(toggle) + 3;

            // Minus takes away 24 hours but never goes below 1: 12 hours becomes 1 and 50 becomes
            // 26. The length text after it is a hit that opens the length for typing.
            if (!full) {
                // Rental length, stepped by a day with - and +.
                after = button(g, after + keyWidth("-"), ry, "-", DIM, GOLD,
                        edit ? () -> send(AdminAction.TOKEN_HOURS, n + ";"
                                + Math.max(1, t.hours() - 24)) : null) + keyWidth("-") + 1;
                // Clicking the length opens it for typing.
                String len = TokenPrice.describeLength(t.hours());
                // The length is drawn in TQ while this token's length is being typed.
                boolean typing = tokenEdit == TokenEdit.LENGTH && pickedToken == n;
                int lw = (int) (f_96547_.m_92895_(len) * 0.75f) + 4;
                small(g, len, after + 2, ry + 3, typing ? TQ : GOLD);
                if (edit) hits.add(new Hit(after, ry, lw, 12, () -> editToken(TokenEdit.LENGTH, t)));
                after += lw + 1;
                // Plus adds 24 hours up to 8760: 8750 becomes 8760.
                button(g, after + keyWidth("+"), ry, "+", DIM, GOLD,
                        edit ? () -> send(AdminAction.TOKEN_HOURS, n + ";"
                                + Math.min(8760, t.hours() + 24)) : null);
            }
            // The price, right-aligned; clicking it opens it for typing.
            String amount = on ? costLabel(p.price(full), p.pieces(full))
                    : Component.m_237115_("screen.bsp_teleport.shop.no_price").getString();
            // The price is drawn in TQ while this row's price is being typed; clicking it opens
            // the typed edit for that row.
            boolean typing = tokenEdit == (full ? TokenEdit.FULL_PRICE : TokenEdit.RENT_PRICE) && pickedToken == n;
            button(g, x + w, ry, amount, typing ? TQ : on ? GOLD : DIM, on ? GOLD : MUTED,
                    edit ? () -> editToken(full ? TokenEdit.FULL_PRICE : TokenEdit.RENT_PRICE, t) : null);
        }
    }

    /**
     * Single player shows only a note. Otherwise the footer shows the server name and storage,
     * then the messaging status.
     */
    private void drawFooter(GuiGraphics g) {
        int y = top + H - 20;
        g.m_280509_(left + 10, y - 2, left + W - 10, y - 1, DIM);
        if (data.singlePlayer()) {
            small(g, clip(Component.m_237115_("screen.bsp_teleport.admin.single_player").getString(), W - 20),
                    left + 10, y + 2, MUTED);
            return;
        }
        small(g, clip(data.server() + "   " + data.storage(), W - 20), left + 10, y + 2, MUTED);
        // The status counts as listening when it contains "listening" but not "not listening", and
        // is then drawn in OK.
        boolean listening = data.messaging().contains("listening") && !data.messaging().contains("not listening");
        small(g, clip(data.messaging(), W - 20), left + 10, y + 10, listening ? OK : MUTED);
    }

    /**
     * Covers the panel with a fill, wraps the question to the dialog width, and clears every hit
     * before adding no and yes, so nothing behind the dialog can be clicked.
     */
    private void drawConfirm(GuiGraphics g) {
        int cw = 220, ch = 56, cx = left + (W - cw) / 2, cy = top + (H - ch) / 2;
        g.m_280509_(left, top, left + W, top + H, 0xA0000000);
        g.m_280509_(cx - 1, cy - 1, cx + cw + 1, cy + ch + 1, GOLD);
        g.m_280509_(cx, cy, cx + cw, cy + ch, BG);
        List<FormattedCharSequence> lines =
                f_96547_.m_92923_(Component.m_237113_(confirm.question()), cw - 16);
        int ty = cy + 8;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(f_96547_, line, cx + 8, ty, TEXT, false);
            ty += 10;
        }
        hits.clear();
        int bx = cx + cw - 8;
        bx = button(g, bx, cy + ch - 18, Component.m_237115_("screen.bsp_teleport.admin.no").getString(),
                DIM, MUTED, () -> confirm = null) - 4;
        // The dialog is cleared before yes runs, so the action is taken from the held copy c.
        Confirm c = confirm;
        button(g, bx, cy + ch - 18, Component.m_237115_("screen.bsp_teleport.admin.yes").getString(),
                OK, OK, () -> { confirm = null; c.yes().run(); });
    }

    /**
     * Only stores the question; the next render draws the dialog.
     */
    private void ask(String question, Runnable yes) {
        confirm = new Confirm(question, yes);
    }

    /**
     * Label width at the 0.75 text scale, in upper case as button draws it, plus 8 for padding.
     */
    private int keyWidth(String label) {
        return (int) (f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
    }

    /** Right-aligned small button; returns its left edge so buttons can chain. */
    private int button(GuiGraphics g, int rightX, int y, String label, int border, int colour,
                       @Nullable Runnable action) {
        // A null action draws the button without adding a hit.
        int w = keyWidth(label);
        int x = rightX - w;
        g.m_280509_(x, y, x + w, y + 12, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, SLOT);
        small(g, label.toUpperCase(), x + 4, y + 3, colour);
        if (action != null) hits.add(new Hit(x, y, w, 12, action));
        return x;
    }

    /**
     * Draws text at 0.75 scale; dividing the position by 0.75 cancels the scale, so x and y stay
     * in panel units. Example: x 40 becomes 53 inside the scaled pose and lands at 39.75.
     */
    private void small(GuiGraphics g, String text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(f_96547_, text, (int) (x / 0.75f), (int) (y / 0.75f), colour, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws a dotted line by plotting every second step along the longer axis. Math.max(1, steps)
     * keeps equal endpoints from dividing by zero, and a single dot is drawn in that case.
     */
    private void line(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i += 2) {
            int x = x1 + (x2 - x1) * i / Math.max(1, steps);
            int y = y1 + (y2 - y1) * i / Math.max(1, steps);
            g.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    /**
     * Returns the text unchanged when it fits at 0.75 scale. Otherwise it drops one character at a
     * time until the text plus "..." fits, but always keeps at least three characters.
     */
    private String clip(String text, int maxWidth) {
        if (f_96547_.m_92895_(text) * 0.75f <= maxWidth) return text;
        while (text.length() > 3 && f_96547_.m_92895_(text + "...") * 0.75f > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "...";
    }

    /**
     * Text that is not an integer reads as 0.
     */
    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ===== input =====

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Left clicks test hits in unscaled units in the order they were added; the first match
        // runs and ends the click. While the dialog is open, a left click that hits nothing is
        // swallowed. Other buttons, and misses without a dialog, go to the widgets with the scaled
        // position.
        mx /= scale;
        my /= scale;
        if (button == 0) {
            // Loops over a copy of hits, so the list it reads is fixed for this click.
            for (Hit hit : new ArrayList<>(hits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    return true;
                }
            }
            if (confirm != null) return true;
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * Release, drag and move positions, and drag deltas too, are scaled the same way so the text
     * boxes follow the pointer.
     */
    @Override
    public boolean m_6348_(double mx, double my, int button) { return super.m_6348_(mx / scale, my / scale, button); }
    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return super.m_7979_(mx / scale, my / scale, button, dx / scale, dy / scale);
    }
    @Override
    public void m_94757_(double mx, double my) { super.m_94757_(mx / scale, my / scale); }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        AdminData.ServerRow sel = selected();
        // One wheel notch moves one entry, and scroll stays between 0 and count - 1, with the
        // count taken per tab. In list mode the portals count adds one header per distinct server:
        // 6 portals on 2 servers give 8. Example: 5 warps at scroll 4, scrolled down with delta
        // -1, gives min(4, 5) = 4.
        int count = switch (tab) {
            case NETWORK -> sel == null ? 0 : sel.players().size();
            case SETTINGS -> data.settings().size();
            case WARPS -> data.warps().size();
            // The list shows a header per server besides the portal rows.
            case PORTALS -> portalMap ? 0
                    : data.portals().size()
                    + (int) data.portals().stream().map(AdminData.PortalEntry::server).distinct().count();
            case TOKENS -> targets().size();
        };
        scroll = Math.max(0, Math.min(Math.max(0, count - 1), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape with the dialog open dismisses it without running yes.
        if (confirm != null && key == 256) {
            confirm = null;
            return true;
        }
        // While a warp cost is open, Escape cancels it, and Enter or keypad Enter saves it.
        if (costWarp != null && confirm == null) {
            if (key == 256) { closeCost(); return true; }
            if (key == 257 || key == 335) { saveCost(); return true; }
        }
        // Enter saves the token field; Escape leaves a price or length edit.
        if (tab == Tab.TOKENS && textBox.m_93696_() && confirm == null && pickedToken > 0) {
            // Applies only while the token box has focus and a token is picked.
            AdminData.TokenRow t = data.tokens().get(pickedToken - 1);
            if (key == 257 || key == 335) { saveTokenEdit(t); return true; }
            if (key == 256 && tokenEdit != TokenEdit.HINT) { editToken(TokenEdit.HINT, t); return true; }
        }
        // The inventory key closes the screen unless a text box has focus.
        if (!nameBox.m_93696_() && !textBox.m_93696_()
                && f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        // Everything else goes to the default key handling, which passes typing on to the focused
        // box.
        return super.m_7933_(key, scan, mods);
    }
}
