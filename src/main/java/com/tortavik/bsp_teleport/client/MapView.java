package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.map.MapData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Lays the navigation map out from the server's {@link MapData}, as plain data the screen draws.
 * Knows nothing about Minecraft's GUI - coordinates and colours only.
 *
 * <u><b>Scale.</b></u> Text is measured at {@link #SMALL} scale, so every fit decision matches what is drawn.
 * Geometry (rects, dashes) stays in full pixels.
 *
 * <u><b>Layout.</b></u> Grid servers are placed as square tiles with bridges between neighbours and stubs on
 * their sides. Off-layout servers go into a side band, right of the grid or below it, whichever leaves the
 * bigger tiles; servers with no route become one-line chips at the bottom of that band. Servers that do not
 * fit are summarised in a counted "more" slot.
 */
public final class MapView {

	/// An area to lay out in, in full pixels.
	public record Rect(int x, int y, int w, int h) {
		/// Whether the two overlap at all.
		public boolean overlaps(Rect o) {
			// Strict comparisons: boxes that only share an edge do not overlap.
			return x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h;
		}

		/// Whether {@code o} lies wholly inside this one.
		public boolean contains(Rect o) {
			return o.x >= x && o.y >= y && o.x + o.w <= x + w && o.y + o.h <= y + h;
		}
	}

	/// One primitive drawing op.
	public sealed interface Op {}
	/// A framed box: [r] is the box, [fill] the colour inside the [edge] ring.
	public record Box(Rect r, int edge, int fill, boolean solid) implements Op {}
	public record Fill(Rect r, int argb) implements Op {}
	/// A stub band fading away from its tile. [side] is 0 north, 1 east, 2 south, 3 west, and says which way
	/// the gradient runs. [rgb] is the colour without alpha.
	public record Fade(Rect r, int side, int rgb) implements Op {}
	/// Text, rotated a quarter-turn to read bottom-up when [up] is set. [bounds] is the text's own box,
	/// [frame] the cell it belongs to.
	public record Label(int x, int y, String text, int colour, boolean up, Rect bounds, Rect frame) implements Op {}
	/// A one-pixel dashed line, used for warp and portal routes.
	public record Dash(int x1, int y1, int x2, int y2, int colour) implements Op {}
	/// A clickable area for a server, in full pixels.
	public record Hit(Rect r, String server) implements Op {}

	/**
	 * Indexed by side number; also forms the end of the side translation keys.
	 */
	private static final String[] SIDE = {"north", "east", "south", "west"};
	/// Direction of travel out of each side: north, east, south, west.
	private static final int[][] STEP = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

	/// Edges and bridges of related tiles.
	static final int TQ = 0xff19d3b0;
	/// Tile and chip fill.
	static final int SLOT = 0xff0c0e12;
	/// Unrelated or offline edges and lines.
	static final int DIM = 0xff2a2f3a;
	/// Secondary text.
	static final int MUTED = 0xff9aa3b5;
	/// Primary text and the selected tile's edge.
	static final int TEXT = 0xffe6eaf2;
	/// Portal routes.
	static final int VIO = 0xffb58cff;
	/// The current server and warp routes.
	static final int GOLD = 0xffffd23a;
	/// Servers without access.
	static final int BAD = 0xffff6b5c;
	/// The online count.
	static final int OK = 0xff8fe04a;
	/// The wash laid over a tile unrelated to the selection.
	static final int DIM_OVER = 0xb010151c;

	// Sizes in pixels.
	public static final float SMALL = 0.75F;
	public static final int LINE = 6;
	/// The biggest a tile grows to.
	private static final int MAX_TILE = 60;
	/// Side band width bounds.
	private static final int SIDE_MIN = 58, SIDE_MAX = 70;
	private static final int SIDE_GAP = 6;
	/// Height of a side row with two text lines, and with one.
	private static final int OFF_TALL = 24, OFF_SHORT = 14;
	/// Height of a chip, and the step between chip rows.
	private static final int CHIP = 12, CHIP_STEP = 14;

	/// Measures text width in unscaled pixels.
	public interface Font {
		int width(String scaledText);
	}
	/// The language. Every word the view draws goes through here - [key] is a full translation key, [args] its
	/// arguments.
	public interface Words {
		String get(String key, Object... args);
	}

	private final MapData m;
	/// The selected server, or {@code null}.
	@Nullable private final String sel;
	private final Map<String, String> tokens;
	private final Font font;
	private final Words words;
	private final String prefix;
	private final List<Op> ops = new ArrayList<>();
	/// Placed boxes by server, for the line pass.
	private final Map<String, Rect> placed = new HashMap<>();

	private MapView(MapData m, @Nullable String sel, Map<String, String> tokens, Font font, Words words) {
		this.m = m;
		this.sel = sel;
		this.tokens = tokens;
		this.font = font;
		this.words = words;
		prefix = sharedPrefix(m);
	}

	/// Lays the whole map out into [area] and returns its ops.
	public static List<Op> map(MapData m, @Nullable String selected, Map<String, String> tokens, Rect area, Font font,
			Words words) {
		MapView v = new MapView(m, selected, tokens, font, words);
		v.layout(area);
		return v.ops;
	}

	/// Lays out the footer - detail lines for the selection, or a prompt when nothing is selected.
	/// A {@code null} map shows the loading prompt.
	public static List<Op> footer(@Nullable MapData m, @Nullable String selected, Map<String, String> tokens, Rect area,
			Font font, Words words) {
		// An empty map stands in for a missing one, so the constructor can still work out its
		// prefix; the loading flag picks the prompt.
		MapView v = new MapView(m == null ? new MapData("", 0, 0, List.of(), List.of(), List.of(), List.of()) : m,
				selected, tokens, font, words);
		v.footer(m == null, area);
		return v.ops;
	}

	private void layout(Rect area) {
		if (m.servers().isEmpty()) {
			label(area.x(), area.y() + 2, words.get("screen.bsp_teleport.band.map_empty"), MUTED, area);
			return;
		}
		List<MapData.Server> offs = new ArrayList<>();
		List<MapData.Server> nones = new ArrayList<>();
		for (MapData.Server s : m.servers()) {
			if (s.kind() == MapData.Kind.OFF) {
				offs.add(s);
			} else if (s.kind() == MapData.Kind.NONE) {
				nones.add(s);
			}
		}
		boolean grid = m.cols() > 0 && m.rows() > 0;
		boolean side = !offs.isEmpty() || !nones.isEmpty();
		// No grid: the side servers fill the whole area.
		if (!grid) {
			side(offs, nones, area, false, null);
			return;
		}
		if (!side) {
			grid(area);
			return;
		}
		// Both: the side band goes right of the grid or below it, whichever leaves bigger tiles; ties go right.
		int sideW = SIDE_MIN;
		for (MapData.Server s : m.servers()) {
			if (s.kind() != MapData.Kind.GRID) {
				// Column width is the widest non-grid short name plus 8 px of padding, then
				// clamped to SIDE_MIN..SIDE_MAX on the next line.
				sideW = Math.max(sideW, widthSmall(shortName(s.name())) + 8);
			}
		}
		sideW = Math.min(SIDE_MAX, sideW);
		Rect rightGrid = new Rect(area.x(), area.y(), area.w() - sideW - SIDE_GAP, area.h());
		int below = belowHeight(offs, nones, area.w());
		Rect belowGrid = new Rect(area.x(), area.y(), area.w(), area.h() - below - SIDE_GAP);
		int rightCap = fit(rightGrid)[0];
		int belowCap = fit(belowGrid)[0];
		// Below is also refused when it would leave the grid under 30 px tall, even if its tiles
		// would be bigger.
		boolean right = rightCap >= belowCap || belowGrid.h() < 30;
		Grid g = grid(right ? rightGrid : belowGrid);
		Rect sideArea = right
				? new Rect(area.x() + area.w() - sideW, area.y(), sideW, area.h())
				: new Rect(area.x(), area.y() + area.h() - below, area.w(), below);
		side(offs, nones, sideArea, right, g);
	}

	/// Which outer sides of the grid need a margin for stubs: north, east, south, west.
	/// Only stubs on edge tiles whose neighbour cell is free count.
	private boolean[] outer() {
		boolean[] out = new boolean[4];
		Set<Long> taken = taken();
		for (MapData.Stub st : m.stubs()) {
			MapData.Server s = m.server(st.server());
			// Stubs of unknown or non-grid servers, and sides outside 0..3, never add a margin.
			if (s == null || s.kind() != MapData.Kind.GRID || st.side() < 0 || st.side() > 3) continue;
			if (crowded(s, st.side(), taken)) continue;
			switch (st.side()) {
				// Only a stub facing out of the grid from an edge tile needs room outside the
				// tiles; inner stubs sit in the gaps.
				case 0 -> out[0] |= s.y() == 0;
				case 1 -> out[1] |= s.x() == m.cols() - 1;
				case 2 -> out[2] |= s.y() == m.rows() - 1;
				default -> out[3] |= s.x() == 0;
			}
		}
		return out;
	}

	private Set<Long> taken() {
		Set<Long> taken = new HashSet<>();
		for (MapData.Server s : m.servers())
			if (s.kind() == MapData.Kind.GRID) taken.add(key(s.x(), s.y()));
		return taken;
	}

	private static boolean crowded(MapData.Server s, int side, Set<Long> taken) {
		return taken.contains(key(s.x() + STEP[side][0], s.y() + STEP[side][1]));
	}

	/// The tile size, stub depth and gap for [r]. Falls back to shallower stubs and a smaller gap when the
	/// tiles would get small and there are outer margins to shrink.
	private int[] fit(Rect r) {
		boolean[] o = outer();
		int stub = 14, gap = 8;
		int t = tile(r, o, stub, gap);
		// The fallback only runs when there is a margin to shrink: 8 px stubs and a 5 px gap.
		if (t < 34 && (o[0] || o[1] || o[2] || o[3])) {
			stub = 8;
			gap = SIDE_GAP - 1;
			t = tile(r, o, stub, gap);
		}
		return new int[] {t, stub, gap};
	}

	private int tile(Rect r, boolean[] o, int stub, int gap) {
		int mx = (o[1] ? stub : 0) + (o[3] ? stub : 0), my = (o[0] ? stub : 0) + (o[2] ? stub : 0);
		// Example: width 300, 3 columns, gap 8, stubs east and west at 14 gives (300 - 28 - 16) /
		// 3 = 85, capped to 60 by MAX_TILE.
		int byW = (r.w() - mx - (m.cols() - 1) * gap) / m.cols();
		int byH = (r.h() - my - (m.rows() - 1) * gap) / m.rows();
		// Tiles never drop below 8 px, so a tiny area lets the grid overflow [r] rather than
		// vanish.
		return Math.max(8, Math.min(MAX_TILE, Math.min(byW, byH)));
	}

	/// The result of laying out a grid: its geometry and which cells carry stubs.
	private record Grid(int ox, int oy, int t, int stub, int gap, int eastEdge, int southEdge,
			Set<Integer> eastStubRows, Set<Integer> southStubCols, Map<Long, Rect> cells,
			Set<Long> eastStubs, Set<Long> southStubs) {}

	/// Places the grid tiles with their stubs and bridges.
	private Grid grid(Rect r) {
		int[] f = fit(r);
		boolean[] o = outer();
		int t = f[0], stub = f[1], gap = f[2];
		int totalW = m.cols() * t + (m.cols() - 1) * gap;
		int west = o[3] ? stub : 0, east = o[1] ? stub : 0;
		// Centred horizontally only. The max(0, ..) keeps an overflowing grid pinned to the left
		// margin instead of pushing it left of [r].
		int ox = r.x() + west + Math.max(0, (r.w() - west - east - totalW) / 2);
		int oy = r.y() + (o[0] ? stub : 0);
		Set<Long> taken = taken();
		for (MapData.Server s : m.servers()) {
			if (s.kind() != MapData.Kind.GRID) continue;
			placed.put(s.name(), new Rect(ox + s.x() * (t + gap), oy + s.y() * (t + gap), t, t));
		}
		Set<Integer> eastRows = new HashSet<>(), southCols = new HashSet<>();
		Map<Long, Rect> cells = new HashMap<>();
		Set<Long> eastStubs = new HashSet<>(), southStubs = new HashSet<>();
		for (MapData.Server s : m.servers())
			if (s.kind() == MapData.Kind.GRID) cells.put(key(s.x(), s.y()), placed.get(s.name()));
		// Stub ops go in before the tile ops further down, so each tile is drawn over the inner
		// end of its stubs.
		for (MapData.Stub st : m.stubs()) {
			MapData.Server s = m.server(st.server());
			if (s == null || !placed.containsKey(s.name())) continue;
			if (st.side() < 0 || st.side() >= 4) continue;
			stub(st, s, taken, stub, gap);
			if (!crowded(s, st.side(), taken)) {
				if (st.side() == 1) eastStubs.add(key(s.x(), s.y()));
				else if (st.side() == 2) southStubs.add(key(s.x(), s.y()));
			}
			// Rows and columns whose outer tile has a free-standing stub toward the side band;
			// portal lines stop at the edge there instead of crossing the stub.
			if (st.side() == 1 && s.x() == m.cols() - 1 && !crowded(s, 1, taken)) eastRows.add(s.y());
			else if (st.side() == 2 && s.y() == m.rows() - 1 && !crowded(s, 2, taken)) southCols.add(s.x());
		}
		// Bridges: a bar between the two tiles.
		int thick = Math.max(4, Math.min(14, t / 4));
		for (MapData.Bridge b : m.bridges()) {
			Rect ra = placed.get(b.a()), rb = placed.get(b.b());
			if (ra == null || rb == null) continue;
			int colour = related(b.a()) && related(b.b()) ? TQ : DIM;
			// For two tiles in one row or column, [l] is the one nearer the origin. Diagonal,
			// touching or overlapping pairs get no bar from the checks below.
			Rect l = ra.x() <= rb.x() && ra.y() <= rb.y() ? ra : rb, u = l == ra ? rb : ra;
			if (l.y() == u.y() && u.x() > l.x() + t)
				ops.add(new Fill(new Rect(l.x() + t, l.y() + (t - thick) / 2, u.x() - l.x() - t, thick), colour));
			else if (l.x() == u.x() && u.y() > l.y() + t)
				ops.add(new Fill(new Rect(l.x() + (t - thick) / 2, l.y() + t, thick, u.y() - l.y() - t), colour));
		}
		// Tiles go in after bridges so each bar runs under the tile rings.
		for (MapData.Server s : m.servers()) {
			Rect p = placed.get(s.name());
			if (s.kind() == MapData.Kind.GRID && p != null) gridTile(s, p);
		}
		int right = ox + totalW, bottom = oy + m.rows() * t + (m.rows() - 1) * gap;
		// The edges are 2 px past the outermost tiles and any outer stub margin; route lines turn
		// along them.
		return new Grid(ox, oy, t, stub, gap, right + east + 2, bottom + (o[2] ? stub : 0) + 2, eastRows,
				southCols, cells, eastStubs, southStubs);
	}

	/// One grid tile: its ring, the name (on two lines when it does not fit on one), the size when there is
	/// room, and a bottom line with the access token or the online state.
	private void gridTile(MapData.Server s, Rect p) {
		String token = tokens.get(s.name());
		tileBox(s, p, token);
		int room = p.w() - 6;
		int y = p.y() + 3;
		String name = shortName(s.name());
		int bottomY = p.y() + p.h() - 3 - LINE;
		// Two lines only on tiles at least 34 px tall and only when a break exists; the second
		// line then pushes everything below it down 7 px.
		String[] two = widthSmall(name) > room && p.h() >= 34 ? wrap(name, room) : null;
		if (two != null) {
			label(p.x() + 3, y, two[0], s.up() ? TEXT : MUTED, p);
			label(p.x() + 3, y + LINE + 1, two[1], s.up() ? TEXT : MUTED, p);
			y += 7;
		} else if (p.h() >= 10) label(p.x() + 3, y, clipSmall(name, room), s.up() ? TEXT : MUTED, p);
		y += 8;
		// The size row must end above the bottom line when that line is shown (tiles 30 px or
		// taller), otherwise 2 px inside the tile.
		if (s.size() > 0 && y + LINE <= (p.h() >= 30 ? bottomY - 1 : p.y() + p.h() - 2)) {
			String size = sizeText(s.size(), room);
			if (size != null) label(p.x() + 3, y, size, MUTED, p);
		}
		if (p.h() >= 30) {
			// The token, or its last word, when it fits; otherwise the online state when that fits.
			String bottom = null;
			// When the upper-cased token is too wide, the text after its last whitespace is tried
			// as is; when neither fits, no bottom line is drawn.
			if (token != null) bottom = widthSmall(token.toUpperCase()) <= room ? token.toUpperCase()
					: widthSmall(token.replaceAll("^.*\\s", "")) <= room ? token.replaceAll("^.*\\s", "") : null;
			else {
				String full = !s.up() ? words.get("screen.bsp_teleport.band.map_offline")
						: words.get("screen.bsp_teleport.band.map_online", s.online());
				bottom = widthSmall(full) <= room ? full : null;
			}
			if (bottom != null)
				label(p.x() + 3, bottomY, bottom,
						token != null ? BAD : s.up() ? OK : MUTED, p);
		}
		dimAndHit(s.name(), p);
	}

	/// Breaks a name after its last hyphen or space that still fits, into two lines; the second is clipped.
	/// {@code null} when there is no such break.
	private @Nullable String[] wrap(String name, int room) {
		int cut = 0;
		for (int i = 1; i < name.length(); i++) {
			char ch = name.charAt(i - 1);
			// [i] is the index just past the separator, so a hyphen stays on the first line:
			// "ab-cd" breaks into "ab-" and "cd". The last break that fits wins.
			if ((ch == '-' || ch == ' ') && widthSmall(name.substring(0, i).trim()) <= room) cut = i;
		}
		return cut == 0 ? null : new String[] {name.substring(0, cut).trim(),
				clipSmall(name.substring(cut).trim(), room)};
	}

	/// A tile's ring and fill: the current server beats the selection, which beats offline, no access and normal.
	private void tileBox(MapData.Server s, Rect p, @Nullable String token) {
		boolean here = s.name().equals(m.here()), picked = s.name().equals(sel);
		int edge = here ? GOLD : picked ? TEXT : !s.up() ? DIM : token != null ? BAD : TQ;
		ops.add(new Box(p, edge, SLOT, true));
		// A second 1 px line just inside the top edge marks the selection; the current server
		// keeps its gold ring alone.
		if (picked && !here) ops.add(new Fill(new Rect(p.x() + 1, p.y() + 1, p.w() - 2, 1), edge));
	}

	/// Dims a tile unrelated to the selection, and makes every tile clickable.
	private void dimAndHit(String server, Rect p) {
		if (!related(server)) ops.add(new Fill(p, DIM_OVER));
		ops.add(new Hit(p, server));
	}

	/// One stub: a fading band on a tile's side, labelled with its destination and side when deep enough.
	/// A stub toward an occupied neighbour is squeezed into the gap.
	private void stub(MapData.Stub st, MapData.Server s, Set<Long> taken, int depth, int gap) {
		Rect p = placed.get(s.name());
		boolean crowded = crowded(s, st.side(), taken);
		// A crowded stub shares the gap with its neighbour's: gap 8 gives 3 px each, gap 5 gives
		// the 2 px minimum.
		int d = crowded ? Math.max(2, gap / 2 - 1) : depth;
		int t = p.w();
		Rect box = switch (st.side()) {
			case 0 -> new Rect(p.x(), p.y() - d, t, d);
			case 1 -> new Rect(p.x() + t, p.y(), d, t);
			case 2 -> new Rect(p.x(), p.y() + t, t, d);
			default -> new Rect(p.x() - d, p.y(), d, t);
		};
		boolean on = related(st.server()) && related(st.to());
		ops.add(new Fade(box, st.side(), (on ? TQ : DIM) & 0xffffff));
		// Labels only at full 14 px depth, so stubs shrunk to 8 px by the fallback are never
		// labelled.
		if (!crowded && d >= 14) {
			String name = clipSmall(shortName(st.to()), t - 4);
			String word = clipSmall(words.get("screen.bsp_teleport.band.map_side." + SIDE[st.side()]), t - 4);
			int colour = on ? TEXT : MUTED;
			if (st.side() == 0 || st.side() == 2) {
				label(box.x() + 2, box.y() + 1, name, colour, box);
				label(box.x() + 2, box.y() + 1 + LINE, word, colour, box);
			} else {
				up(box.x() + 1, box.y() + t - 2, name, colour, box);
				up(box.x() + 1 + LINE, box.y() + t - 2, word, colour, box);
			}
		}
		// The stub's click area selects the destination, not the tile it hangs from.
		ops.add(new Hit(box, st.to()));
	}

	/// The height the side band needs when it sits below the grid.
	private int belowHeight(List<MapData.Server> offs, List<MapData.Server> nones, int w) {
		// An estimate with 80 px columns and 30 px per row. Example: width 400 gives 5 per row; 7
		// rows and 3 chips need 2 * 30 + 8 + 14 = 82.
		int perRow = Math.max(1, (w + SIDE_GAP) / 80);
		int h = ((offs.size() + perRow - 1) / perRow) * 30;
		if (!nones.isEmpty()) h += 8 + ((nones.size() + perRow - 1) / perRow) * CHIP_STEP;
		return h;
	}

	/// The off-layout servers as rows and the unrouted ones as chips in [r]: the right band, or the band
	/// below the grid. Rows shrink to one line before any are dropped; what does not fit is counted.
	private void side(List<MapData.Server> offs, List<MapData.Server> nones, Rect r, boolean right,
			@Nullable Grid grid) {
		int colW = right ? r.w() : Math.max(SIDE_MIN, Math.min(SIDE_MAX, widest(offs, nones) + 8));
		int perRow = right ? 1 : Math.max(1, (r.w() + SIDE_GAP) / (colW + SIDE_GAP));
		int noneRows = (nones.size() + perRow - 1) / perRow, offRows = (offs.size() + perRow - 1) / perRow;
		// The chips may take at most what the rows leave, and the rows claim at most half the height.
		int maxNoneH = r.h() - (offs.isEmpty() ? 0 : Math.min(offRows * 30, r.h() / 2));
		int noneH = nones.isEmpty() ? 0 : 8 + noneRows * CHIP_STEP;
		// Shrinks the chips to as many 14 px rows as fit, never fewer than one: maxNoneH 50 gives
		// 3 rows and noneH 50.
		if (noneH > maxNoneH) noneH = 8 + Math.max(1, (maxNoneH - 6 - 2) / CHIP_STEP) * CHIP_STEP;
		// Rows are tall only when every row, at 30 px pitch, fits above the chips.
		int offH = offRows * 30 <= r.h() - noneH ? OFF_TALL : OFF_SHORT;
		// Beside a grid the rows move down by up to the stub depth, toward the middle.
		int y = r.y()
				+ (grid != null && right
						? Math.max(0, Math.min(grid.stub(), (r.h() - noneH - offRows * (offH + LINE)) / 2))
						: 0);
		int offBottom = r.y() + r.h() - noneH;
		// Adding one LINE accounts for the last row needing no gap after it. Example: 100 px of
		// room and 24 px rows gives 106 / 30 = 3 rows (84 px used).
		int fitRows = Math.max(0, (offBottom - y + LINE) / (offH + LINE));
		int fit = fitRows * perRow;
		// When not all fit, the last slot is kept for the "more" count. With no room at all
		// nothing is shown and no count is drawn.
		int shown = offs.size() <= fit ? offs.size() : Math.max(0, fit - 1);
		for (int i = 0; i < shown; i++)
			placed.put(offs.get(i).name(), new Rect(r.x() + (i % perRow) * (colW + SIDE_GAP),
					y + (i / perRow) * (offH + LINE), colW, offH));
		// Lines first, then the boxes over them.
		if (grid != null) lines(offs, grid, right);
		for (MapData.Server s : offs) {
			Rect p = placed.get(s.name());
			if (p != null) offTile(s, p);
		}
		if (shown < offs.size() && fit > 0) {
			Rect slot = new Rect(r.x() + (shown % perRow) * (colW + SIDE_GAP),
					y + (shown / perRow) * (offH + LINE), colW, offH);
			label(slot.x() + 3, slot.y() + (offH - LINE) / 2, clipSmall(
					words.get("screen.bsp_teleport.band.map_more", offs.size() - shown), slot.w() - 6), MUTED, slot);
		}
		if (nones.isEmpty()) return;
		// Rows used by the shown servers plus the "more" slot, and 2 px of spacing.
		int afterOffs = y + (Math.min(offs.size(), Math.max(shown + (shown < offs.size() ? 1 : 0), 0)) + perRow - 1) / perRow
				* (offH + LINE) + 2;
		// With no grid the chips follow straight after the rows; beside a grid they sit at the
		// bottom of the band.
		int ny = grid == null && !offs.isEmpty() ? Math.min(afterOffs, r.y() + r.h() - noneH) : r.y() + r.h() - noneH;
		Rect head = new Rect(r.x(), ny, r.w(), 7);
		label(r.x(), ny, clipSmall(words.get("screen.bsp_teleport.band.map_no_route").toUpperCase(), r.w()),
				MUTED, head);
		int cy = ny + LINE + 2;
		// The +2 is the step minus the chip height, since the last chip row needs no spacing: 26
		// px of room gives 28 / 14 = 2 rows.
		int chipFit = Math.max(0, (r.y() + r.h() - cy + 2) / CHIP_STEP) * perRow;
		for (int i = 0; i < nones.size(); i++) {
			// Worked out before the break so the final visible slot turns into the count; the
			// count includes the server that slot would have shown.
			boolean lastSlot = i == chipFit - 1 && nones.size() > chipFit;
			if (i >= chipFit) break;
			Rect c = new Rect(r.x() + (i % perRow) * (colW + SIDE_GAP), cy + (i / perRow) * CHIP_STEP, colW, CHIP);
			if (lastSlot) {
				label(c.x(), c.y() + 3, clipSmall(words.get("screen.bsp_teleport.band.map_more", nones.size() - i),
						c.w()), MUTED, c);
				break;
			}
			MapData.Server s = nones.get(i);
			boolean picked = s.name().equals(sel), here = s.name().equals(m.here());
			ops.add(new Box(c, here ? GOLD : picked ? TEXT : DIM, SLOT, true));
			label(c.x() + 3, c.y() + 3, clipSmall(shortName(s.name()), c.w() - 6), s.up() ? MUTED : DIM, c);
			dimAndHit(s.name(), c);
		}
	}

	private int widest(List<MapData.Server> offs, List<MapData.Server> nones) {
		int w = 0;
		for (MapData.Server s : offs) w = Math.max(w, widthSmall(shortName(s.name())));
		for (MapData.Server s : nones) w = Math.max(w, widthSmall(shortName(s.name())));
		return w;
	}

	/// A side row: its ring and name, and on a tall row how it is reached - warps, portal or both.
	private void offTile(MapData.Server s, Rect p) {
		String token = tokens.get(s.name());
		tileBox(s, p, token);
		int room = p.w() - 6;
		label(p.x() + 3, p.y() + (p.h() >= OFF_TALL ? 3 : (p.h() - LINE) / 2),
				clipSmall(shortName(s.name()), room), s.up() ? TEXT : MUTED, p);
		if (p.h() >= OFF_TALL) {
			boolean warps = !s.warps().isEmpty(), portal = reachedByPortal(s.name());
			String route = words.get(warps && portal ? "screen.bsp_teleport.band.map_both"
					: warps ? "screen.bsp_teleport.band.map_warps" : "screen.bsp_teleport.band.map_portal")
					.toUpperCase();
			label(p.x() + 3, p.y() + 3 + LINE + 4, clipSmall(route, room), warps ? GOLD : VIO, p);
		}
		dimAndHit(s.name(), p);
	}

	/// Whether a portal reaches this server.
	private boolean reachedByPortal(String server) {
		for (MapData.Portal p : m.portals()) if (p.to().equals(server)) return true;
		return false;
	}

	/// Routes from side rows into the grid: warps as dashed lines ending in a 2x2 dot, portals as dashed paths
	/// to their other end. Related ones are coloured; the rest are dim.
	private void lines(List<MapData.Server> offs, Grid g, boolean right) {
		int edge = right ? g.eastEdge() : g.southEdge();
		for (MapData.Server s : offs) {
			Rect p = placed.get(s.name());
			if (p == null || s.warps().isEmpty()) continue;
			int colour = related(s.name()) ? GOLD : DIM;
			// The end is picked nearest the row's vertical middle on the right, or the column's
			// horizontal middle below.
			int[] end = warpsEnd(g, right, right ? p.y() + p.h() / 2 : p.x() + p.w() / 2);
			if (end == null) continue;
			if (right) {
				// One dash to the grid edge at the end's height, then straight in along it.
				ops.add(new Dash(p.x() - 1, p.y() + p.h() / 2, edge, end[1], colour));
				ops.add(new Dash(edge, end[1], end[0], end[1], colour));
			} else {
				ops.add(new Dash(p.x() + p.w() / 2, p.y() - 1, end[0], edge, colour));
				ops.add(new Dash(end[0], edge, end[0], end[1], colour));
			}
			// A 2x2 dot centred on the end point.
			ops.add(new Fill(new Rect(end[0] - 1, end[1] - 1, 2, 2), colour));
		}
		for (MapData.Portal pl : m.portals()) {
			Rect a = placed.get(pl.from()), b = placed.get(pl.to());
			MapData.Server fs = m.server(pl.from()), ts = m.server(pl.to());
			if (a == null || b == null || fs == null || ts == null) continue;
			int colour = related(pl.from()) && related(pl.to()) ? VIO : DIM;
			boolean aOff = fs.kind() != MapData.Kind.GRID, bOff = ts.kind() != MapData.Kind.GRID;
			// Both ends in the side band: a bracket beside them.
			if (aOff && bOff) {
				if (right) {
					// The bracket runs 3 px left of the leftmost of the two rows.
					int x = Math.min(a.x(), b.x()) - 3, y1 = a.y() + a.h() / 2, y2 = b.y() + b.h() / 2;
					ops.add(new Dash(a.x() - 1, y1, x, y1, colour));
					ops.add(new Dash(x, Math.min(y1, y2), x, Math.max(y1, y2), colour));
					ops.add(new Dash(x, y2, b.x() - 1, y2, colour));
				} else {
					int y = Math.min(a.y(), b.y()) - 3, x1 = a.x() + a.w() / 2, x2 = b.x() + b.w() / 2;
					ops.add(new Dash(x1, a.y() - 1, x1, y, colour));
					ops.add(new Dash(Math.min(x1, x2), y, Math.max(x1, x2), y, colour));
					ops.add(new Dash(x2, y, x2, b.y() - 1, colour));
				}
				continue;
			}
			// One end in the grid: straight in on the outer column or row, otherwise along a gap next to the tile.
			Rect off = aOff ? a : b, in = aOff ? b : a;
			MapData.Server t = aOff ? ts : fs;
			if (right) {
				int fy = off.y() + off.h() / 2;
				if (t.x() == m.cols() - 1) {
					int ty = in.y() + in.h() / 2;
					ops.add(new Dash(off.x() - 1, fy, edge, ty, colour));
					// On a row whose outer tile has a stub, the line stops at the edge rather than
					// crossing the stub band.
					if (!g.eastStubRows().contains(t.y()))
						ops.add(new Dash(edge, ty, in.x() + in.w(), ty, colour));
				} else {
					int[] gaps = adjacentGaps(t.y(), m.rows(), g.oy(), g);
					if (gaps.length == 0) {
						ops.add(new Dash(off.x() - 1, fy, in.x() + in.w(), in.y() + in.h() / 2, colour));
						continue;
					}
					// The line turns down the gap nearest the row, then runs to 4 px inside the
					// tile's right edge.
					int gy = nearest(gaps, fy), tx = in.x() + in.w() - 4;
					ops.add(new Dash(off.x() - 1, fy, edge, gy, colour));
					ops.add(new Dash(edge, gy, tx, gy, colour));
					// Ends 1 px above the tile when the gap is above it, else just below it.
					ops.add(new Dash(tx, gy, tx, gy < in.y() ? in.y() - 1 : in.y() + in.h(), colour));
				}
			} else {
				int fx = off.x() + off.w() / 2;
				if (t.y() == m.rows() - 1) {
					int tx = in.x() + in.w() / 2;
					ops.add(new Dash(fx, off.y() - 1, tx, edge, colour));
					if (!g.southStubCols().contains(t.x()))
						ops.add(new Dash(tx, edge, tx, in.y() + in.h(), colour));
				} else {
					int[] gaps = adjacentGaps(t.x(), m.cols(), g.ox(), g);
					if (gaps.length == 0) {
						ops.add(new Dash(fx, off.y() - 1, in.x() + in.w() / 2, in.y() + in.h(), colour));
						continue;
					}
					int gx = nearest(gaps, fx), ty = in.y() + in.h() - 4;
					ops.add(new Dash(fx, off.y() - 1, gx, edge, colour));
					ops.add(new Dash(gx, edge, gx, ty, colour));
					ops.add(new Dash(gx, ty, gx < in.x() ? in.x() - 1 : in.x() + in.w(), ty, colour));
				}
			}
		}
	}

	/// Where a warp line ends, nearest to [near]: the gap between two placed tiles of the outer column or row,
	/// or failing that the outer side of the outermost tile in each line, past its stub if it has one.
	/// {@code null} when the grid has no tile to end at.
	private @Nullable int[] warpsEnd(Grid g, boolean right, int near) {
		List<int[]> ends = new ArrayList<>();
		int lines = right ? m.rows() : m.cols();
		int last = right ? m.cols() - 1 : m.rows() - 1;
		for (int k = 1; k < lines; k++) {
			// Pairs of neighbouring tiles in the outer column or row; the end sits 1 px outside
			// them, halfway across their gap.
			Rect a = g.cells().get(right ? key(last, k - 1) : key(k - 1, last));
			Rect b = g.cells().get(right ? key(last, k) : key(k, last));
			if (a == null || b == null) continue;
			ends.add(right ? new int[] {a.x() + a.w() + 1, (a.y() + a.h() + b.y()) / 2}
					: new int[] {(a.x() + a.w() + b.x()) / 2, a.y() + a.h() + 1});
		}
		// Only when no such pair exists: for each line, scan inward from the outer side to its
		// first placed tile.
		if (ends.isEmpty()) for (int k = 0; k < lines; k++)
			for (int j = last; j >= 0; j--) {
				long at = right ? key(j, k) : key(k, j);
				Rect c = g.cells().get(at);
				if (c == null) continue;
				// Only stubs facing a free cell count here, so the end lands past that stub rather
				// than on it.
				boolean half = (right ? g.eastStubs() : g.southStubs()).contains(at);
				ends.add(right ? new int[] {c.x() + c.w() + (half ? g.stub() : 0) + 1, c.y() + c.h() / 2}
						: new int[] {c.x() + c.w() / 2, c.y() + c.h() + (half ? g.stub() : 0) + 1});
				break;
			}
		int[] best = null;
		for (int[] e : ends)
			if (best == null || Math.abs((right ? e[1] : e[0]) - near) < Math.abs((right ? best[1] : best[0]) - near))
				best = e;
		return best;
	}

	/// The middles of the gaps on either side of grid line [i]; empty when there are none.
	private static int[] adjacentGaps(int i, int count, int origin, Grid g) {
		List<Integer> out = new ArrayList<>();
		if (i > 0) out.add(origin + i * (g.t() + g.gap()) - (g.gap() + 1) / 2);
		if (i < count - 1) out.add(origin + (i + 1) * (g.t() + g.gap()) - (g.gap() + 1) / 2);
		return out.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int nearest(int[] options, int to) {
		int best = options[0];
		for (int o : options) if (Math.abs(o - to) < Math.abs(best - to)) best = o;
		return best;
	}

	/// The two footer lines. Line one: the name with its size, and the state on the right. Line two: the
	/// crossings by side, or else how the server is reached by warps and portals.
	private void footer(boolean loading, Rect area) {
		MapData.Server s = loading || sel == null ? null : m.server(sel);
		Rect line1 = new Rect(area.x(), area.y(), area.w(), 7);
		Rect line2 = new Rect(area.x(), area.y() + 9, area.w(), 7);
		if (s == null) {
			label(area.x(), area.y(), clipSmall(words.get(loading ? "screen.bsp_teleport.band.map_loading"
					: "screen.bsp_teleport.band.map_pick"), area.w()), MUTED, line1);
			return;
		}
		boolean here = s.name().equals(m.here());
		String token = tokens.get(s.name());
		String state = here ? words.get("screen.bsp_teleport.band.map_here")
				: token != null ? words.get("screen.bsp_teleport.band.map_no_access", token)
				: !s.up() ? words.get("screen.bsp_teleport.band.map_offline")
				: words.get("screen.bsp_teleport.band.map_online", s.online());
		state = clipSmall(state, area.w() / 2);
		int stateW = widthSmall(state);
		String title = s.name();
		if (s.size() > 0) title = title + "  " + sizeText(s.size(), Integer.MAX_VALUE);
		label(area.x(), area.y(), clipSmall(title, area.w() - stateW - 6), here ? GOLD : TEXT, line1);
		label(area.x() + area.w() - stateW, area.y(), state,
				here ? GOLD : token != null ? BAD : s.up() ? OK : MUTED, line1);
		// Crossings in side order; a narrower separator is tried when the wide one overflows.
		StringBuilder line = new StringBuilder();
		// The two-space separator is tried first. When the one-space line still overflows, it is
		// kept and clipped below.
		for (String sep : new String[] {"  ", " "}) {
			line.setLength(0);
			for (int side = 0; side < 4; side++)
				for (MapData.Crossing c : s.crossings())
					if (c.side() == side)
						line.append(line.isEmpty() ? "" : sep)
								.append(words.get("screen.bsp_teleport.band.map_side_short." + SIDE[side]))
								.append(' ')
								.append(shortName(c.to()));
			if (widthSmall(line.toString()) <= area.w()) break;
		}
		// Crossings take priority; warps and portals are described only when the server has no
		// crossings.
		if (line.isEmpty()) {
			if (!s.warps().isEmpty())
				line.append(words.get("screen.bsp_teleport.band.map_route_warps", String.join(", ", s.warps())));
			List<String> froms = new ArrayList<>();
			// Portal sources are listed once each, in portal order.
			for (MapData.Portal p : m.portals()) if (p.to().equals(s.name()) && !froms.contains(p.from())) froms.add(p.from());
			for (String from : froms) line.append(line.isEmpty() ? "" : "  ")
					.append(words.get("screen.bsp_teleport.band.map_route_portal", shortName(from)));
			// "No route" is shown only for unrouted servers other than the current one.
			if (line.isEmpty() && !here && s.kind() == MapData.Kind.NONE)
				line.append(words.get("screen.bsp_teleport.band.map_route_none"));
		}
		if (!line.isEmpty()) label(area.x(), area.y() + 9, clipSmall(line.toString(), area.w()),
				MUTED, line2);
	}

	/// Whether a server reads in the selection's colour: everything when nothing is selected, the selection
	/// itself, anything joined to it by a bridge, stub or portal, and grid servers paired with an off-grid
	/// server that has warps.
	boolean related(String server) {
		if (sel == null || sel.equals(server)) return true;
		for (MapData.Bridge b : m.bridges()) if (b.a().equals(sel) && b.b().equals(server)
				|| b.b().equals(sel) && b.a().equals(server)) return true;
		for (MapData.Stub s : m.stubs()) if (s.server().equals(sel) && s.to().equals(server)
				|| s.to().equals(sel) && s.server().equals(server)) return true;
		for (MapData.Portal p : m.portals()) if (p.from().equals(sel) && p.to().equals(server)
				|| p.to().equals(sel) && p.from().equals(server)) return true;
		MapData.Server a = m.server(sel), b = m.server(server);
		// An off-grid server with warps is related to every grid server, and every grid server to
		// it.
		return a != null && b != null && (!a.warps().isEmpty() && a.kind() != MapData.Kind.GRID && b.kind() == MapData.Kind.GRID
				|| !b.warps().isEmpty() && b.kind() != MapData.Kind.GRID && a.kind() == MapData.Kind.GRID);
	}

	/// The size label when it fits the room, in full or in thousands, else {@code null}.
	private @Nullable String sizeText(int size, int room) {
		String n = Integer.toString(size);
		String full = words.get("screen.bsp_teleport.band.map_size", n, n);
		if (widthSmall(full) <= room) return full;
		// Example: 12000 gives "12k", 12500 gives "12.5k". Locale.ROOT keeps the decimal point a
		// dot in any language.
		String k = size % 1000 == 0 ? size / 1000 + "k" : String.format(Locale.ROOT, "%.1fk", size / 1000.0);
		String shortText = words.get("screen.bsp_teleport.band.map_size", k, k);
		return widthSmall(shortText) <= room ? shortText : null;
	}

	/// The width text takes at {@link #SMALL} scale, rounded up.
	private int widthSmall(String text) {
		// Rounded up so fit checks never come out narrower than the drawn text: width 41 gives
		// 30.75, so 31.
		return (int) Math.ceil(font.width(text) * SMALL);
	}

	/// [text] clipped to [room] small-scale pixels and marked "..", or empty when not even that fits.
	String clipSmall(String text, int room) {
		if (widthSmall(text) <= room) return text;
		String t = text;
		while (t.length() > 1 && widthSmall(t + "..") > room) t = t.substring(0, t.length() - 1);
		return widthSmall(t + "..") <= room ? t + ".." : "";
	}

	private void label(int x, int y, String text, int colour, Rect frame) {
		// Empty text adds no op, which is how an empty clip result drops a label.
		if (!text.isEmpty()) ops.add(new Label(x, y, text, colour, false, new Rect(x, y, widthSmall(text), LINE), frame));
	}

	/// Rotated text: reads bottom-up, starting at [y].
	private void up(int x, int y, String text, int colour, Rect frame) {
		if (!text.isEmpty()) {
			int len = widthSmall(text);
			// The bounds reach upward from [y] by the text's length, because the text reads
			// bottom-up.
			ops.add(new Label(x, y, text, colour, true, new Rect(x, y - len, LINE, len), frame));
		}
	}

	/// The server name with the shared prefix stripped, or the name when nothing is shared.
	private String shortName(String server) {
		// Names without the prefix, or equal to it, are kept whole; this also covers stub and
		// crossing targets.
		return !prefix.isEmpty() && server.startsWith(prefix) && server.length() > prefix.length()
				? server.substring(prefix.length()) : server;
	}

	/// The prefix up to and including the first hyphen that every server name shares and extends, or empty.
	/// Needs at least two servers.
	static String sharedPrefix(MapData m) {
		if (m.servers().size() < 2) return "";
		String first = m.servers().get(0).name(), p;
		// Taken from the first server's name. A name with no hyphen, or one that starts with a
		// hyphen, means no prefix. Example: "eu-lobby" and "eu-survival" share "eu-".
		int dash = first.indexOf('-');
		if (dash <= 0) return "";
		p = first.substring(0, dash + 1);
		for (MapData.Server s : m.servers())
			if (!s.name().startsWith(p) || s.name().length() == p.length()) return "";
		return p;
	}

	private static long key(int x, int y) {
		// Packs x into the high 32 bits and y into the low 32. The mask stops a negative y from
		// sign-extending over x, so neighbour lookups one cell off the grid still get distinct
		// keys; key(1, -1) is 0x00000001FFFFFFFF.
		return (long) x << 32 ^ y & 0xffffffffL;
	}

	/// Tab widths for a row: each tab gets its label's small-scale width plus 6 px, and the spare width is
	/// shared out in turn, no tab growing past [maxTab].
	public static int[] tabWidths(int[] labelPx, int rowW, int gap, int maxTab) {
		int n = labelPx.length, need = 0;
		int[] w = new int[n];
		for (int i = 0; i < n; i++) {
			// Example: labels 40 and 80 px, row 200, gap 4, maxTab 90 start at 36 and 66, leaving
			// 94 spare; the first grows by 47 to 83, the second by 24 to 90, and 23 px stay
			// unused.
			w[i] = (int) Math.ceil(labelPx[i] * SMALL) + 6;
			need += w[i];
		}
		int spare = rowW - need - (n - 1) * gap;
		for (int i = 0; i < n && spare > 0; i++) {
			// An even share of what is left, capped at maxTab.
			int add = Math.min(Math.max(0, maxTab - w[i]), spare / (n - i));
			w[i] += add;
			spare -= add;
		}
		return w;
	}
}
