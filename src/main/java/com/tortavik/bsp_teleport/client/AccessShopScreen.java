/*
 * Client-side shop screen that draws a scaled form each frame and turns clicks into actions
 * through a list of hit areas rebuilt on every render. Rendering picks one of three forms: a
 * single-entry offer, the admin settings list-builder, or the tabbed card shop. While drawing, it
 * records clickable rectangles; mouse input is divided by the same scale and matched against them.
 * Buying takes two steps: a card's buy key stores a pending question, and the question overlay's
 * keys send the purchase through ClientNet. Settings edits a working copy of the entries that is
 * only sent on save, and show() refreshes an already open screen for the same block position in
 * place.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.ClientConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessPopup;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.registry.ModItems;
import com.tortavik.bsp_teleport.shop.ShopEntry;
import com.tortavik.bsp_teleport.shop.ShopTab;
import com.tortavik.bsp_teleport.shop.ShopView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The shop screen — opened for a shop block ({@link ShopView}) or as a
 * single-entry purchase offer behind a denied-access popup ({@link #offer(AccessPopup)}).
 *
 * <ul>
 *   <li><b>Shop</b> — entries grouped by tab. Each card has a
 *       <em>Rent / Full</em> toggle: each tier shows its own price, and Buy
 *       asks whether to take the token or use it right now.</li>
 *   <li><b>Settings</b> (admins) — a list-builder: hit <em>add</em> for a new
 *       slot, pick one and assign its token and tiers.</li>
 * </ul>
 *
 * <p>Small text is drawn at 0.75 scale; the whole form is scaled by the client config.
 */
public class AccessShopScreen extends Screen {

    /**
     * PAD is the inner margin on every side; HEAD is the header band, so content rows start at top
     * + HEAD.
     */
    private static final int PAD = 10, HEAD = 22;

    // Shop form.
    private static final int CARD_H = 64, CARD_COLS = 3;

    // Settings form.
    private static final int SLOT_H = 26, SLOT_COLS = 4, GAP = 4;

    /**
     * Shop form size in unscaled form units; the constructor picks this or the offer size once,
     * and all layout works from the chosen W and H.
     */
    private static final int SHOP_W = 280, SHOP_H = 212;

    /** Smaller offer form. */
    private static final int OFFER_W = 220, OFFER_H = 138;

    /**
     * Form size for this instance, fixed at construction by whether it is an offer; init centres
     * the form with it and every draw method lays out against it.
     */
    private final int W, H;

    /**
     * Latest shop snapshot; cards and buys index into its entries list, and update replaces it
     * when show is called for the same block.
     */
    private ShopView view;

    /** Offer mode: the popup behind a single-entry purchase; null for a shop block. */
    private @Nullable AccessPopup offer;

    /** A clickable area in the (scaled) form's coordinates. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** A buy waiting for confirmation. */
    private record Ask(int index, int token, int price, boolean full, String question) {}

    /**
     * Current tab filter, shared by the shop card grid and the settings slot grid.
     */
    private ShopTab tab = ShopTab.SERVERS;
    /**
     * Row offset into whichever grid is showing. The draw methods clamp it to the grid's range,
     * and tab or form changes reset it to 0; the wheel only ever lowers it toward 0 or raises it
     * by one.
     */
    private int scroll;
    /**
     * True while the admin settings form replaces the card shop; offer mode ignores it.
     */
    private boolean settings;

    /** In-progress slot list, saved or discarded. */
    private List<ShopEntry> edit;
    /**
     * Index into edit of the slot open in the editor, or -1 for none; editor actions check it
     * against edit's bounds before use.
     */
    private int selected = -1;
    /** Which source the next 'copy from' takes. */
    private int source;

    /**
     * While set, the question overlay is drawn on top, the text boxes are hidden, and mouse, wheel
     * and key input stop at the overlay.
     */
    private @Nullable Ask ask;
    /**
     * One-line message drawn at the bottom of the form; empty means nothing is drawn.
     */
    private String note = "";

    /** Which tier each card's toggle shows, by index (absent = rent if rent is on sale). */
    private final Map<Integer, Boolean> fullPick = new HashMap<>();

    /**
     * Clickable areas from the last render, in drawing order; the mouse handler runs the first one
     * containing the click, so an area only lives for the frame it was drawn in.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Set in init: the config scale and the form's top-left corner in scaled space.
     */
    private float scale = 1;
    private int left, top;
    private EditBox nameBox, messageBox;

    /**
     * edit starts as a copy of the view's entries, so settings changes never touch view until a
     * save comes back from the server.
     */
    private AccessShopScreen(ShopView view, @Nullable AccessPopup offer) {
        super(Component.m_237115_("screen.bsp_teleport.shop.title"));
        this.view = view;
        this.offer = offer;
        this.edit = new ArrayList<>(view.entries());
        this.W = offer == null ? SHOP_W : OFFER_W;
        this.H = offer == null ? SHOP_H : OFFER_H;
    }

    /** Open, or refresh in place if this shop is already open. */
    public static void show(ShopView view) {
        // If the current screen is already a shop (not an offer) for the same block position, it
        // is updated in place so tab, scroll and settings state survive; otherwise a fresh screen
        // replaces whatever is open.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof AccessShopScreen open
                && open.offer == null && open.view.pos().equals(view.pos())) {
            open.update(view);
        } else {
            mc.m_91152_(new AccessShopScreen(view, null));
        }
    }

    /** Whether a popup can be offered as a sale — token included, access on. */
    public static boolean canOffer(AccessPopup popup) {
        // Only denied popups naming a positive token number can be sold, and only while client
        // access is enabled.
        if (popup.type() != AccessPopup.Type.DENIED || popup.token() <= 0 || !ClientAccess.enabled()) {
            return false;
        }
        TokenAssignment t = ClientAccess.token(popup.token());
        // The token must be assigned and priced for at least one tier; a popup flagged noMain is
        // only offered when the restricted list is empty.
        return t != null && t.price().sellsAny() && (!popup.noMain() || ClientAccess.restricted().isEmpty());
    }

    /** Open the centred purchase offer behind this popup. */
    public static void offer(AccessPopup popup) {
        // Wraps the popup's token in a one-entry view at the origin with no name, message or
        // sources, not admin, and with the popup's coins and pieces as the wallet. Card index 0
        // therefore always means this entry.
        ShopView one = new ShopView(BlockPos.f_121853_, "", "", List.of(ShopEntry.fresh(popup.token())),
                false, popup.coins(), popup.pieces(), List.of());
        Minecraft.m_91087_().m_91152_(new AccessShopScreen(one, popup));
    }

    private void update(ShopView view) {
        this.view = view;
        // A pending question and remembered tier picks are dropped, since card indexes may now
        // point at different entries.
        this.ask = null;
        this.fullPick.clear();
        if (!settings) {
            this.edit = new ArrayList<>(view.entries());
        } else {
            // Editors refresh their entries too, or they edit stale data.
            this.edit = new ArrayList<>(view.entries());
            // Unsaved settings edits are discarded, the text boxes are reloaded, and the selection
            // is clamped to the new list: selected 5 with 3 entries becomes 2, and any selection
            // becomes -1 when the list is empty.
            nameBox.m_94144_(view.name());
            messageBox.m_94144_(view.message());
            select(Math.min(selected, edit.size() - 1));
        }
    }

    @Override
    protected void m_7856_() {
        // The form is centred in the screen size divided by scale: a 960-wide screen at scale 2
        // gives 480 units, so the 280-wide shop gets left = (480 - 280) / 2 = 100.
        scale = ClientConfig.screenScale(this.f_96543_, this.f_96544_, W, H);
        left = ((int) (this.f_96543_ / scale) - W) / 2;
        top = ((int) (this.f_96544_ / scale) - H) / 2;

        // Both boxes start hidden and are only shown by render while the settings form is
        // editable; their length limits are 24 and 80 characters.
        nameBox = box(left + PAD + 30, top + HEAD + 3, 74, 24, view.name());
        messageBox = box(left + PAD + 150, top + HEAD + 3, W - 2 * PAD - 150, 80, view.message());
    }

    /**
     * Builds a 12-high text box with the given character limit and starting text, adds it to the
     * screen's widgets and leaves it hidden.
     */
    private EditBox box(int x, int y, int w, int max, String value) {
        EditBox b = new EditBox(this.f_96547_, x, y, w, 12, Component.m_237119_());
        b.m_94199_(max);
        b.m_94144_(value);
        b.m_94182_(true);
        b.f_93624_ = false;
        m_142416_(b);
        return b;
    }

    @Override
    public boolean m_7043_() { return false; }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    private static @Nullable TokenAssignment assignment(ShopEntry e) {
        // Looks up the token assigned to the entry's number; null means unassigned, which the shop
        // skips and settings marks in red.
        return ClientAccess.token(e.token());
    }

    private static ShopTab tabOf(ShopEntry e) {
        // Unassigned entries are filed under the tab for the SERVER kind, so they still appear
        // somewhere in the settings grid.
        TokenAssignment t = assignment(e);
        return ShopTab.of(t == null ? AccessGrant.Kind.SERVER : t.kind());
    }

    /** The matching active grant the player already holds, if any. */
    private static @Nullable ClientAccess.Entry held(ShopEntry e) {
        // Matches kind and target case-insensitively and skips grants with no time left; the first
        // match in grant order wins.
        TokenAssignment t = assignment(e);
        if (t == null) return null;
        for (ClientAccess.Entry g : ClientAccess.grants()) {
            if (g.kind() == t.kind() && g.target().equalsIgnoreCase(t.target())
                    && g.remainingMs() > 0) return g;
        }
        return null;
    }

    /**
     * Zero or negative amounts read as free. Otherwise the amount gets grouping separators and a p
     * or c suffix: 1500 in pieces becomes 1,500p in an English locale.
     */
    private static String price(int amount, boolean pieces) {
        return amount <= 0 ? tr("screen.bsp_teleport.shop.free")
                : String.format("%,d", amount) + (pieces ? "p" : "c");
    }

    private static TokenPrice priceOf(ShopEntry e) {
        TokenAssignment t = assignment(e);
        // Unassigned entries price as NONE.
        return t == null ? TokenPrice.NONE : t.price();
    }

    /** Whether the entry lists this tier and its token has a price for it. */
    private static boolean onSale(ShopEntry e, boolean full) {
        // A tier is for sale only when the slot lists it and the token itself prices it; either
        // one alone is not enough.
        return e.sells(full) && priceOf(e).sells(full);
    }

    private boolean affords(ShopEntry e, boolean full) {
        TokenPrice tp = priceOf(e);
        int p = tp.price(full);
        // A free tier is always affordable. Otherwise the price is compared with the currency that
        // tier charges in: a 300 coin rent with 250 coins in the view fails.
        return p <= 0 || (tp.pieces(full) ? view.pieces() >= p : view.coins() >= p);
    }

    private static int rentHours(ShopEntry e) {
        TokenAssignment t = assignment(e);
        // 0 hours when the token is unassigned.
        return t == null ? 0 : t.rentHours();
    }

    private static String tr(String key, Object... args) {
        // Resolves a translation key with its arguments to a plain string.
        return Component.m_237110_(key, args).getString();
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The background is drawn before the scale is pushed; everything after it uses form units.
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Hits are rebuilt from scratch each frame, so only what is drawn this frame can be
        // clicked.
        hits.clear();

        // Border colour marks the mode: settings, offer, or plain shop.
        g.m_280509_(left - 1, top - 1, left + W + 1, top + H + 1,
                settings ? 0xFFB58CFF : offer != null ? 0xFFFFD23A : 0xFF19D3B0);
        g.m_280509_(left, top, left + W, top + H, 0xF010151C);

        // Text boxes show only in settings with no pending question, so in offer mode they stay
        // hidden.
        boolean editing = settings && ask == null && offer == null;
        nameBox.f_93624_ = editing;
        messageBox.f_93624_ = editing;

        if (offer != null) {
            drawOffer(g);
        } else if (settings) {
            drawSettings(g);
        } else {
            drawShop(g);
        }

        if (!note.isEmpty()) {
            small(g, clip(note, W - 2 * PAD), left + PAD, top + H - 11, 0xFFFFD23A);
        }

        // Widgets get the mouse position in form units to match the scaled pose.
        super.m_88315_(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
        // The overlay is drawn after the widgets so it covers the text boxes as well.
        if (ask != null) drawAsk(g);
        g.m_280168_().m_85849_();
    }

    // ---- Shop form ----------------------------------------------------

    private void drawShop(GuiGraphics g) {
        String wallet = tr("screen.bsp_teleport.shop.wallet",
                String.format("%,d", view.pieces()), String.format("%,d", view.coins()));
        int walletX = left + W - PAD;
        // For admins the settings key takes the top-right corner; key returns its left edge, and
        // the wallet is placed 6 units left of that.
        if (view.admin()) {
            walletX = key(g, walletX, top + 6, tr("screen.bsp_teleport.shop.settings"),
                    0xFFB58CFF, 0xFFB58CFF, () -> {
                        // Entering settings takes a fresh copy of the entries, reloads both text
                        // boxes, and clears scroll, note and selection.
                        settings = true;
                        edit = new ArrayList<>(view.entries());
                        nameBox.m_94144_(view.name());
                        messageBox.m_94144_(view.message());
                        scroll = 0;
                        note = "";
                        select(-1);
                    }) - 6;
        }
        // Text width is scaled by 0.75 because the wallet is drawn with small().
        int walletW = (int) (this.f_96547_.m_92895_(wallet) * 0.75f);
        small(g, wallet, walletX - walletW, top + 9, 0xFFFFD23A);
        // The upper-cased shop name gets whatever width is left between the padding and the
        // wallet.
        g.m_280056_(this.f_96547_, clipFull(view.name().toUpperCase(), walletX - left - PAD - walletW - 6),
                left + PAD, top + 8, 0xFF19D3B0, false);

        int y = drawTabs(g, top + HEAD + 2);

        // With access off, only a notice is drawn: no cards and no tabs' contents.
        if (!ClientAccess.enabled()) {
            small(g, tr("screen.bsp_teleport.shop.access_off"), left + PAD, y + 4, 0xFF9AA3B5);
            return;
        }

        // Indexes into view.entries of cards to show: assigned, in the current tab, and listed for
        // at least one tier. Keeping the indexes lets a buy name the slot's server position.
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < view.entries().size(); i++) {
            ShopEntry e = view.entries().get(i);
            if (assignment(e) == null) continue; // unassigned
            if (tabOf(e) != tab) continue;
            if (e.rent() || e.full()) shown.add(i); // listed for at least one tier
        }
        if (shown.isEmpty()) {
            small(g, tr("screen.bsp_teleport.shop.empty_tab"), left + PAD, y + 4, 0xFF9AA3B5);
            return;
        }

        // Three columns with gaps: (280 - 20 - 8) / 3 = 84 units per card.
        int cw = (W - 2 * PAD - (CARD_COLS - 1) * GAP) / CARD_COLS;
        // Rows that fit between the tabs and the note line. With y = top + 40, avail is 212 - 14 -
        // 40 = 158, giving 158 / 68 = 2 rows. Eight cards make 3 rows, so maxScroll = 7 / 3 - 2 +
        // 1 = 1.
        int avail = top + H - 14 - y;
        int rows = Math.max(1, avail / (CARD_H + GAP));
        int maxScroll = Math.max(0, (shown.size() - 1) / CARD_COLS - rows + 1);
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Only the visible window of cards is drawn; row is relative to scroll.
        for (int n = scroll * CARD_COLS; n < shown.size() && n < (scroll + rows) * CARD_COLS; n++) {
            int col = n % CARD_COLS, row = n / CARD_COLS - scroll;
            card(g, shown.get(n), left + PAD + col * (cw + GAP), y + row * (CARD_H + GAP), cw);
        }
    }

    // ---- Offer form (centred popup: one fixed item) ------------------

    private void drawOffer(GuiGraphics g) {
        String wallet = tr("screen.bsp_teleport.shop.wallet",
                String.format("%,d", view.pieces()), String.format("%,d", view.coins()));
        int walletW = (int) (this.f_96547_.m_92895_(wallet) * 0.75f);
        // Without a settings key, the wallet is right-aligned at the padding.
        int walletX = left + W - PAD - walletW;
        small(g, wallet, walletX, top + 9, 0xFFFFD23A);
        g.m_280056_(this.f_96547_, clipFull(tr("screen.bsp_teleport.shop.title").toUpperCase(),
                walletX - left - PAD - 6), left + PAD, top + 8, 0xFF19D3B0, false);

        TokenAssignment t = ClientAccess.token(offer.token());
        // An unassigned token falls back to the server wording; the key is built from the kind
        // name, such as need_server.
        String kind = t == null ? "server" : t.kind().name().toLowerCase(Locale.ROOT);
        small(g, clip(tr("screen.bsp_teleport.offer.need_" + kind, offer.target()), W - 2 * PAD),
                left + PAD, top + HEAD + 2, 0xFFE6EAF2);
        // The card needs an assigned token, so it and the rest of the form are skipped when the
        // lookup fails.
        if (t == null || view.entries().isEmpty()) return;

        // Index 0 is the offer view's only entry; the card spans the full inner width.
        card(g, 0, left + PAD, top + HEAD + 14, W - 2 * PAD);

        // An empty hint gets generic wording instead of the hint sentence.
        String where = offer.hint().isEmpty()
                ? tr("screen.bsp_teleport.offer.elsewhere")
                : tr("screen.bsp_teleport.offer.hint", offer.hint());
        small(g, clip(where, W - 2 * PAD), left + PAD, top + HEAD + 14 + CARD_H + 5, 0xFF9AA3B5);
        // The close key at the bottom right closes the screen.
        key(g, left + W - PAD, top + H - 17, tr("screen.bsp_teleport.access.close"),
                0xFF2A2F3A, 0xFF9AA3B5, this::m_7379_);
    }

    /** Draws the tab row; returns the y below it. */
    private int drawTabs(GuiGraphics g, int y) {
        // Fixed 60-unit tabs spaced 3 apart; clicking one also resets scroll and the settings
        // selection.
        int tw = 60;
        for (int i = 0; i < ShopTab.values().length; i++) {
            ShopTab t = ShopTab.values()[i];
            int x = left + PAD + i * (tw + 3);
            boolean on = t == tab;
            g.m_280509_(x, y, x + tw, y + 12, on ? 0xFF19D3B0 : 0xFF2A2F3A);
            g.m_280509_(x + 1, y + 1, x + tw - 1, y + 11, 0xFF0C0E12);
            String label = tr("screen.bsp_teleport.shop.tab." + t.name().toLowerCase());
            small(g, label.toUpperCase(), x + (tw - (int) (this.f_96547_.m_92895_(label.toUpperCase()) * 0.75f)) / 2,
                    y + 3, on ? 0xFF19D3B0 : 0xFF9AA3B5);
            hits.add(new Hit(x, y, tw, 12, () -> {
                tab = t;
                scroll = 0;
                select(-1);
            }));
        }
        // Tab row height 12 plus a 4-unit gap.
        return y + 12 + 4;
    }

    /** A shop card: header, then a Rent / Full price pair, then buy. */
    private void card(GuiGraphics g, int index, int x, int y, int w) {
        // index points into view.entries; callers pass only entries with an assigned token, since
        // t is dereferenced below.
        ShopEntry e = view.entries().get(index);
        TokenAssignment t = assignment(e);
        g.m_280509_(x, y, x + w, y + CARD_H, 0xFF2A2F3A);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + CARD_H - 1, 0xFF0C0E12);

        // Token numbers start at 1, hence the - 1 into the item array.
        g.m_280480_(new ItemStack(ModItems.ACCESS_TOKENS[e.token() - 1].get()), x + 4, y + 4);
        g.m_280056_(this.f_96547_, clipFull(t.target(), w - 26), x + 23, y + 5, 0xFFE6EAF2, false);
        small(g, "Token " + TokenAssignment.roman(e.token()) + "  " + t.kind().name().toLowerCase(),
                x + 23, y + 14, 0xFF9AA3B5);

        // Have time left -> say so. Full access -> nothing else to sell.
        ClientAccess.Entry held = held(e);
        // A held grant of any tier other than rent ends the card with an owned note; no tier keys
        // or buy key are drawn.
        if (held != null && held.tier() != AccessGrant.Tier.RENT) {
            small(g, tr(held.tier() == AccessGrant.Tier.MAIN
                            ? "screen.bsp_teleport.shop.owned_main" : "screen.bsp_teleport.shop.owned"),
                    x + 5, y + 30, 0xFF8FE04A);
            return;
        }
        // A held rent still leaves both tiers on sale; only its remaining time is added above
        // them.
        if (held != null) {
            small(g, clip(tr("screen.bsp_teleport.shop.rent_left",
                            AccessGrant.describeLeft(held.remainingMs())), w - 8),
                    x + 5, y + 22, 0xFFFFD23A);
        }

        boolean rentOn = onSale(e, false);
        boolean fullOn = onSale(e, true);
        if (!rentOn && !fullOn) {
            small(g, tr("screen.bsp_teleport.shop.no_price"), x + 5, y + 34, 0xFF9AA3B5);
            return;
        }

        // Which tier's price the line and the buy show — remembered per slot.
        boolean full = fullPick.getOrDefault(index, !rentOn);
        if (!onSale(e, full)) {
            full = !full;
        }

        // The pair: each its own price, one picked, the other a click away.
        int half = (w - 10 - 2) / 2;
        boolean chosen = full;
        tierKey(g, x + 5, y + 31, half, tr("screen.bsp_teleport.shop.rent"),
                !chosen, rentOn, () -> fullPick.put(index, false));
        tierKey(g, x + 5 + half + 2, y + 31, half, tr("screen.bsp_teleport.shop.full"),
                chosen, fullOn, () -> fullPick.put(index, true));

        boolean affords = affords(e, chosen);
        TokenPrice tp = priceOf(e);
        // The rent line adds its length; the line turns red when the wallet cannot cover the
        // chosen tier.
        String p = price(tp.price(chosen), tp.pieces(chosen)) + (chosen ? "" : "  " + TokenPrice.describeLength(rentHours(e)));
        small(g, clip(p, w - 8), x + 5, y + 43, affords ? 0xFFFFD23A : 0xFFFF6B5C);

        String buy = tr("screen.bsp_teleport.shop.buy");
        // An unaffordable buy key gets a null action, so it is drawn dimmed with no hit. The Ask
        // captures index, token, price and tier as shown at click time.
        key(g, x + w - 4, y + CARD_H - 14, buy, affords ? 0xFFFFD23A : 0xFF2A2F3A,
                affords ? 0xFFFFD23A : 0xFF9AA3B5,
                affords ? () -> ask = new Ask(index, e.token(), tp.price(chosen), chosen, question(e, chosen)) : null);
    }

    /** One half of the Rent / Full pair: picks the tier the buy and line show. */
    private void tierKey(GuiGraphics g, int x, int y, int w, String label,
                         boolean on, boolean sold, Runnable pick) {
        // Outlined as picked only when picked and sold; an unsold half is dimmed and gets no hit
        // area.
        g.m_280509_(x, y, x + w, y + 10, on && sold ? 0xFF19D3B0 : 0xFF2A2F3A);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 9, 0xFF0C0E12);
        small(g, label.toUpperCase(), x + (w - (int) (this.f_96547_.m_92895_(label.toUpperCase()) * 0.75f)) / 2,
                y + 2, sold ? (on ? 0xFF19D3B0 : 0xFF9AA3B5) : 0xFF2A2F3A);
        if (sold) {
            hits.add(new Hit(x, y, w, 10, pick));
        }
    }

    /**
     * Builds the confirmation sentence; a free price uses the lower-cased free word, and the rent
     * version also names the length.
     */
    private String question(ShopEntry e, boolean full) {
        TokenAssignment t = assignment(e);
        String what = t == null ? "?" : t.target();
        TokenPrice tp = priceOf(e);
        String cost = tp.price(full) <= 0 ? tr("screen.bsp_teleport.shop.free").toLowerCase()
                : String.format("%,d", tp.price(full)) + " "
                + tr(tp.pieces(full) ? "screen.bsp_teleport.shop.pieces" : "screen.bsp_teleport.shop.coins");
        return full
                ? tr("screen.bsp_teleport.shop.ask_full", what, cost)
                : tr("screen.bsp_teleport.shop.ask_rent",
                TokenPrice.describeLength(rentHours(e)), what, cost);
    }

    private void drawAsk(GuiGraphics g) {
        // At most 230 wide: 230 in the shop and 210 in the offer form, centred in either.
        int cw = Math.min(230, W - 10), ch = 74;
        int cx = left + (W - cw) / 2, cy = top + (H - ch) / 2;
        g.m_280168_().m_85836_();
        // Raised by 300 in depth so the overlay draws above item icons and widgets.
        g.m_280168_().m_252880_(0, 0, 300);
        g.m_280509_(left, top, left + W, top + H, 0xA0000000);
        g.m_280509_(cx - 1, cy - 1, cx + cw + 1, cy + ch + 1, 0xFFFFD23A);
        g.m_280509_(cx, cy, cx + cw, cy + ch, 0xF010151C);

        int ty = cy + 7;
        // The question is wrapped to the box width; the ty check limits it to three lines, at
        // offsets 7, 17 and 27.
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(ask.question()), cw - 14)) {
            if (ty > cy + 27) break;
            g.m_280649_(this.f_96547_, line, cx + 7, ty, 0xFFE6EAF2, false);
            ty += 10;
        }
        small(g, clip(tr("screen.bsp_teleport.shop.ask_hint"), cw - 14), cx + 7, cy + 40, 0xFF9AA3B5);

        // Clearing hits makes the form beneath inert, leaving only the three overlay keys
        // clickable.
        hits.clear();
        // Kept in a local because buy clears ask before the lambda reads its values.
        final Ask a = ask;
        // Keys are chained right to left (cancel, take, use now), each starting 4 units left of
        // the previous key's left edge.
        int bx = key(g, cx + cw - 7, cy + ch - 17, tr("screen.bsp_teleport.shop.cancel"),
                0xFF2A2F3A, 0xFF9AA3B5, () -> ask = null) - 4;
        bx = key(g, bx, cy + ch - 17, tr("screen.bsp_teleport.shop.take"),
                0xFFFFD23A, 0xFFFFD23A, () -> buy(a, true)) - 4;
        key(g, bx, cy + ch - 17, tr("screen.bsp_teleport.shop.use_now"),
                0xFF8FE04A, 0xFF8FE04A, () -> buy(a, false));
        g.m_280168_().m_85849_();
    }

    private void buy(Ask a, boolean take) {
        // Cleared first, so the overlay is gone whichever way the purchase goes.
        ask = null;
        if (offer != null) {
            // An offer purchase closes the screen right away; a shop purchase sends the block
            // position and slot index and leaves the screen open.
            ClientNet.sendOfferBuy(a.token(), a.price(), a.full(), take);
            m_7379_();
        } else {
            ClientNet.sendShopBuy(view.pos(), a.index(), a.token(), a.price(), a.full(), take);
        }
    }

    // ---- Settings form ------------------------------------------------

    private int editorTop() {
        // Fixed y for the editor: header, the name row, the copy row and the tab row at 16 each,
        // then two slot rows of 26 + 4. It must stay in step with drawSettings and the two rows in
        // drawSlots.
        return top + HEAD + 2 + 16 + 16 + 16 + 60 + 2;
    }

    private void drawSettings(GuiGraphics g) {
        g.m_280056_(this.f_96547_, tr("screen.bsp_teleport.shop.settings_title"),
                left + PAD, top + 8, 0xFFB58CFF, false);
        // Save sends both text boxes, an empty copy key and the whole edit list; edit itself is
        // left as it is.
        int kx = key(g, left + W - PAD, top + 6, tr("screen.bsp_teleport.shop.save"),
                0xFF8FE04A, 0xFF8FE04A, () -> ClientNet.sendShopSave(view.pos(),
                        nameBox.m_94155_(), messageBox.m_94155_(), "", edit)) - 4;
        // Back discards unsaved edits by recopying the view's entries.
        key(g, kx, top + 6, tr("screen.bsp_teleport.shop.back"), 0xFF2A2F3A, 0xFF9AA3B5, () -> {
            settings = false;
            edit = new ArrayList<>(view.entries());
            scroll = 0;
            note = "";
            select(-1);
        });

        int y = top + HEAD + 2;
        small(g, tr("screen.bsp_teleport.shop.name"), left + PAD, y + 5, 0xFF9AA3B5);
        small(g, tr("screen.bsp_teleport.shop.message"), left + PAD + 112, y + 5, 0xFF9AA3B5);
        y += 16;

        small(g, tr("screen.bsp_teleport.shop.copy_from"), left + PAD, y + 3, 0xFF9AA3B5);
        if (view.sources().isEmpty()) {
            small(g, tr("screen.bsp_teleport.shop.no_sources"), left + PAD + 52, y + 3, 0xFF2A2F3A);
        } else {
            // The arrows only move source, so it is wrapped here at draw time: -1 with 3 sources
            // becomes 2.
            source = Math.floorMod(source, view.sources().size());
            ShopView.Source s = view.sources().get(source);
            // Copy sends a save with blank name and message, the chosen source key and an empty
            // list.
            int cx = key(g, left + W - PAD, y, tr("screen.bsp_teleport.shop.copy"),
                    0xFFB58CFF, 0xFFB58CFF, () -> ClientNet.sendShopSave(view.pos(),
                            "", "", s.key(), List.of())) - 4;
            // The > key sits left of copy, and the < key sits at a fixed x; the source label is
            // clipped to fit between them.
            cx = key(g, cx, y, ">", 0xFF2A2F3A, 0xFF9AA3B5, () -> source++) - 2;
            int lx = left + PAD + 64;
            key(g, lx, y, "<", 0xFF2A2F3A, 0xFF9AA3B5, () -> source--);
            small(g, clip(s.label(), cx - lx - 8), lx + 4, y + 3, 0xFFE6EAF2);
        }

        y = drawTabs(g, y + 16);
        drawSlots(g, y);
        drawEditor(g, editorTop());
    }

    /** Indices into {@link #edit} belonging to the current tab. */
    private List<Integer> tabEntries() {
        // Indexes into edit, in list order, whose entries fall in the current tab.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < edit.size(); i++) {
            if (tabOf(edit.get(i)) == tab) {
                out.add(i);
            }
        }

        return out;
    }

    private void drawSlots(GuiGraphics g, int y) {
        List<Integer> mine = tabEntries();
        // Four columns: (280 - 20 - 12) / 4 = 62 units per slot.
        int sw = (W - 2 * PAD - (SLOT_COLS - 1) * GAP) / SLOT_COLS;
        // The trailing slot is the "add" button, shown while the list has fewer than 36 entries.
        int total = mine.size() + (edit.size() < 36 ? 1 : 0);
        // Always two visible rows, which editorTop assumes.
        int rows = 2;
        // Nine slots including add give (9 - 1) / 4 - 2 + 1 = 1 as the largest scroll.
        int maxScroll = Math.max(0, (total - 1) / SLOT_COLS - rows + 1);
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        for (int n = scroll * SLOT_COLS; n < total && n < (scroll + rows) * SLOT_COLS; n++) {
            int x = left + PAD + (n % SLOT_COLS) * (sw + GAP);
            int sy = y + (n / SLOT_COLS - scroll) * (SLOT_H + GAP);

            // The position after the tab's last entry is the add button.
            if (n == mine.size()) {
                g.m_280509_(x, sy, x + sw, sy + SLOT_H, 0xFF2A2F3A);
                g.m_280509_(x + 1, sy + 1, x + sw - 1, sy + SLOT_H - 1, 0xFF0C0E12);
                String add = tr("screen.bsp_teleport.shop.add");
                small(g, add, x + (sw - (int) (this.f_96547_.m_92895_(add) * 0.75f)) / 2,
                        sy + 10, 0xFF19D3B0);
                hits.add(new Hit(x, sy, sw, SLOT_H, this::addEntry));
                continue;
            }

            // Maps the grid position back to the edit index, which selection and the editor use.
            int index = mine.get(n);
            ShopEntry e = edit.get(index);
            TokenAssignment t = assignment(e);
            g.m_280509_(x, sy, x + sw, sy + SLOT_H, index == selected ? 0xFF19D3B0 : 0xFF2A2F3A);
            g.m_280509_(x + 1, sy + 1, x + sw - 1, sy + SLOT_H - 1, 0xFF0C0E12);

            g.m_280480_(new ItemStack(ModItems.ACCESS_TOKENS[e.token() - 1].get()), x + 3, sy + 5);
            small(g, clip(t == null ? tr("screen.bsp_teleport.shop.unassigned") : t.target(), sw - 24),
                    x + 21, sy + 5, t == null ? 0xFFFF6B5C : 0xFFE6EAF2);
            small(g, clip(summary(e), sw - 24), x + 21, sy + 15, 0xFF9AA3B5);

            hits.add(new Hit(x, sy, sw, SLOT_H, () -> select(index)));
        }
    }

    private static String summary(ShopEntry e) {
        TokenPrice tp = priceOf(e);
        // Rent shows price per length and full shows price alone; both are joined by a space, and
        // no_price appears only when neither tier is on sale.
        String r = onSale(e, false)
                ? price(tp.rentPrice(), tp.rentPieces()) + "/" + TokenPrice.describeLength(rentHours(e)) : "";
        String f = onSale(e, true)
                ? price(tp.fullPrice(), tp.fullPieces()) : "";
        return r.isEmpty() ? (f.isEmpty() ? tr("screen.bsp_teleport.shop.no_price") : f)
                : (f.isEmpty() ? r : r + " " + f);
    }

    /** Tier line for the editor. */
    private static String tierText(ShopEntry e, boolean full) {
        TokenPrice tp = priceOf(e);
        // Reads the token's price alone, so the editor shows a tier's price even while the slot
        // has that tier switched off.
        if (!tp.sells(full)) {
            return tr("screen.bsp_teleport.shop.no_price");
        }
        return price(tp.price(full), tp.pieces(full))
                + (full ? "" : "  " + TokenPrice.describeLength(rentHours(e)));
    }

    private void drawEditor(GuiGraphics g, int y) {
        // Any out-of-range selection shows the pick prompt instead of the editor.
        if (selected < 0 || selected >= edit.size()) {
            small(g, tr("screen.bsp_teleport.shop.pick_slot"), left + PAD, y + 4, 0xFF9AA3B5);
            return;
        }
        ShopEntry e = edit.get(selected);
        TokenAssignment t = assignment(e);

        int x = left + PAD;
        // key takes a right edge, so adding the width puts the < key's left edge at x; x then
        // moves past the key plus 4.
        x = key(g, x + keyWidth("<"), y, "<", 0xFF2A2F3A, 0xFF9AA3B5, () -> cycleToken(-1)) + keyWidth("<") + 4;
        String what = TokenAssignment.roman(e.token()) + "  "
                + (t == null ? tr("screen.bsp_teleport.shop.unassigned") : t.target());
        small(g, clip(what, 110), x, y + 3, t == null ? 0xFFFF6B5C : 0xFFE6EAF2);
        // The > key sits after a 116-unit space reserved for the token label.
        key(g, x + 116 + keyWidth(">"), y, ">", 0xFF2A2F3A, 0xFF9AA3B5, () -> cycleToken(1));

        // Remove, later and earlier are chained leftward from the right padding.
        int rx = key(g, left + W - PAD, y, tr("screen.bsp_teleport.shop.remove"),
                0xFFFF6B5C, 0xFFFF6B5C, this::removeEntry) - 4;
        rx = key(g, rx, y, tr("screen.bsp_teleport.shop.later"),
                0xFF2A2F3A, 0xFF9AA3B5, () -> moveEntry(1)) - 2;
        key(g, rx, y, tr("screen.bsp_teleport.shop.earlier"),
                0xFF2A2F3A, 0xFF9AA3B5, () -> moveEntry(-1));

        // Two independent tiers, each with its own price.
        int ly = y + 17;
        // Each toggle rebuilds the entry through change, which also normalises it.
        onOff(g, left + PAD, ly, tr("screen.bsp_teleport.shop.rent"), e.rent(),
                () -> change(c -> new ShopEntry(c.token(), !c.rent(), c.full())));
        small(g, tr("screen.bsp_teleport.shop.price"), left + PAD + 64, ly + 3, 0xFF9AA3B5);
        // The price is bright when the token prices this tier and grey when it does not.
        small(g, clip(tierText(e, false), W - 2 * PAD - 100), left + PAD + 100, ly + 3,
                priceOf(e).rent() ? 0xFFFFD23A : 0xFF9AA3B5);

        ly += 17;
        onOff(g, left + PAD, ly, tr("screen.bsp_teleport.shop.full"), e.full(),
                () -> change(c -> new ShopEntry(c.token(), c.rent(), !c.full())));
        small(g, tr("screen.bsp_teleport.shop.price"), left + PAD + 64, ly + 3, 0xFF9AA3B5);
        small(g, clip(tierText(e, true), W - 2 * PAD - 100), left + PAD + 100, ly + 3,
                priceOf(e).full() ? 0xFFFFD23A : 0xFF9AA3B5);

        small(g, clip(tr("screen.bsp_teleport.shop.prices_note"), W - 2 * PAD),
                left + PAD, ly + 16, 0xFF9AA3B5);
    }

    private void onOff(GuiGraphics g, int x, int y, String label, boolean on, Runnable flip) {
        // Shows the label with on or off; the key's left edge lands at x.
        String text = label.toUpperCase() + " " + tr(on ? "screen.bsp_teleport.shop.on"
                : "screen.bsp_teleport.shop.off");
        key(g, x + keyWidth(text), y, text, on ? 0xFF19D3B0 : 0xFF2A2F3A, on ? 0xFF19D3B0 : 0xFF9AA3B5, flip);
    }

    // ---- List editing -------------------------------------------------

    /** Assigned token numbers whose kind belongs to the current tab. */
    private List<Integer> tabTokens() {
        List<Integer> out = new ArrayList<>();
        // Scans token numbers 1 to COUNT, so the list is ascending.
        for (int n = 1; n <= TokenAssignment.COUNT; n++) {
            TokenAssignment t = ClientAccess.token(n);
            if (t != null && ShopTab.of(t.kind()) == tab) {
                out.add(n);
            }
        }

        return out;
    }

    private void addEntry() {
        List<Integer> tokens = tabTokens();
        // With no assigned tokens for this tab, a note naming the tab is shown and nothing is
        // added.
        if (tokens.isEmpty()) {
            note = tr("screen.bsp_teleport.shop.no_tokens",
                    tr("screen.bsp_teleport.shop.tab." + tab.name().toLowerCase()).toLowerCase());
            return;
        }
        // The first token of this tab not already in the list, else the tab's first token.
        int token = tokens.get(0);
        for (int n : tokens) {
            // Membership is checked across the whole edit list, not only this tab.
            if (edit.stream().noneMatch(e -> e.token() == n)) {
                token = n;
                break;
            }
        }
        // Appended at the end of edit, so it appears last in its tab, and it becomes the
        // selection.
        edit.add(ShopEntry.fresh(token));
        note = "";
        select(edit.size() - 1);
    }

    private void cycleToken(int step) {
        List<Integer> tokens = tabTokens();
        if (tokens.isEmpty() || selected < 0) {
            return;
        }
        // Steps through this tab's tokens with wrap-around: with 3 tokens, index 2 plus 1 gives 0.
        // A token not in the list (at = -1) goes to index 0 on +1 and to index 1 on -1.
        int at = tokens.indexOf(edit.get(selected).token());
        int next = tokens.get(Math.floorMod(at + step, tokens.size()));
        change(c -> new ShopEntry(next, c.rent(), c.full()));
    }

    /** Move within the current tab's order, skipping the other tabs. */
    private void moveEntry(int step) {
        List<Integer> mine = tabEntries();
        // Position of the selection in this tab's order; the swap partner is its neighbour there,
        // and other tabs' entries between them stay put.
        int at = mine.indexOf(selected);
        int to = at + step;
        if (at < 0 || to < 0 || to >= mine.size()) {
            return;
        }

        int other = mine.get(to);
        ShopEntry a = edit.get(selected);
        edit.set(selected, edit.get(other));
        edit.set(other, a);
        // Selection follows the moved entry to its new index.
        select(other);
    }

    private void removeEntry() {
        if (selected >= 0 && selected < edit.size()) {
            edit.remove(selected);
            // Selection is cleared because later indexes have shifted.
            select(-1);
        }
    }

    private void change(UnaryOperator<ShopEntry> how) {
        if (selected < 0 || selected >= edit.size()) {
            return;
        }
        // The rebuilt entry goes through clean() before it is stored at the same index.
        edit.set(selected, how.apply(edit.get(selected)).clean());
    }

    private void select(int index) {
        selected = index;
    }

    // ------------------------------------------------------------------
    // Drawing helpers
    // ------------------------------------------------------------------

    private int keyWidth(String label) {
        // Small-scale width of the upper-cased label plus 8 units of padding, matching how key
        // draws it.
        return (int) (this.f_96547_.m_92895_(label.toUpperCase()) * 0.75f) + 8;
    }

    private int key(GuiGraphics g, int rightX, int y, String label, int border, int colour,
                    @Nullable Runnable action) {
        // Right-aligned at rightX and returns the left edge, so callers can chain keys leftward; a
        // null action draws the key with no hit.
        int w = keyWidth(label), x = rightX - w;
        g.m_280509_(x, y, x + w, y + 12, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 11, 0xFF0C0E12);
        small(g, label.toUpperCase(), x + 4, y + 3, colour);
        if (action != null) {
            hits.add(new Hit(x, y, w, 12, action));
        }

        return x;
    }

    private String clip(String text, int maxWidth) {
        // Widths are measured at the 0.75 small scale.
        if (this.f_96547_.m_92895_(text) * 0.75f <= maxWidth) {
            return text;
        }
        // Trims one character at a time until the text plus "..." fits, keeping at least one
        // character even if that still overflows.
        while (text.length() > 1 && this.f_96547_.m_92895_(text + "...") * 0.75f > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }

        return text + "...";
    }

    /** Truncation for text drawn at full size rather than the small 0.75 scale. */
    private String clipFull(String text, int maxWidth) {
        // Same trimming as clip, but measured at full size.
        if (this.f_96547_.m_92895_(text) <= maxWidth) {
            return text;
        }
        while (text.length() > 1 && this.f_96547_.m_92895_(text + "...") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }

        return text + "...";
    }

    private void small(GuiGraphics g, String text, int x, int y, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        // Coordinates are divided by 0.75 so text lands at form units after the shrink: x 30
        // becomes 40, which the 0.75 scale maps back to 30. The int cast can shift it by under one
        // unit.
        g.m_280056_(this.f_96547_, text, (int) (x / 0.75f), (int) (y / 0.75f), colour, false);
        g.m_280168_().m_85849_();
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Converted to form units to match the hit areas; only the left button runs hits.
        mx /= scale;
        my /= scale;
        if (button == 0) {
            // Iterates a copy so an action that changes hits cannot disturb the loop; the first
            // match in drawing order wins.
            for (Hit hit : List.copyOf(hits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    return true;
                }
            }
        }

        // While a question is open, clicks outside its keys are swallowed and never reach the text
        // boxes.
        if (ask != null) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Release is scaled the same way so widgets see one coordinate space.
        return super.m_6348_(mx / scale, my / scale, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Forward in the form's scaled coordinates so the text boxes get drag selection.
        return super.m_7979_(mx / scale, my / scale, button, dx / scale, dy / scale);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // One row per notch, lowering scroll for positive delta; the upper bound is applied at the
        // next draw. Ignored in offer mode and under a question, but always consumed.
        if (ask == null && offer == null) {
            scroll = Math.max(0, scroll - (int) Math.signum(delta));
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While a question is open, every key is consumed.
        if (ask != null) {
            if (key == 256) ask = null; // escape backs out of the question only
            return true;
        }
        // The game-options key mapping checked here closes the screen, except while an edit box is
        // taking typing, so its letter can still be typed.
        boolean typing = this.m_7222_() instanceof EditBox box && box.m_94213_();
        if (!typing && this.f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        // Other keys, including those for the text boxes, go to the default handling.
        return super.m_7933_(key, scan, mods);
    }
}
