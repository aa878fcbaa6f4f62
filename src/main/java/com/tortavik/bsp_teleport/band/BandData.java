/*
 * Carries everything the teleport band shows and turns it into packet bytes and back. encode
 * writes every component and nested entry in a fixed order, and decode reads them in that same
 * order to rebuild a matching BandData, so the two methods must change together. Lists go out as a
 * count followed by their entries, and the nullable request and team go out as a presence boolean
 * followed by their fields.
 */
package com.tortavik.bsp_teleport.band;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the teleport band renders, carried in a single packet.
 */
public record BandData(
		String server,
		int slots,
		int used,
		int extraHomesLevel,
		int swiftLevel,
		int cooldownLeft,
		int raidDistance,
		boolean raid,
		boolean ignoring,
		boolean hasSpawn,
		boolean hasBack,
		int spawnCost,
		boolean spawnPieces,
		boolean spawnAfford,
		int skipCoins,
		int coins,
		List<HomeEntry> homes,
		List<WarpEntry> warps,
		List<PlayerEntry> players,
		List<String> rtpServers,
		/** Incoming teleport request, or null if there is none. */
		@Nullable RequestEntry request,
		boolean admin,
		boolean accessOn,
		List<AccessEntry> access,
		/** Set on a refresh-only copy, see {@link #asRefresh()}. */
		boolean refreshOnly,
		/** The player's team, or null when there is none. */
		@Nullable TeamEntry team
) {
	/**
	 * The same data with {@link #refreshOnly} set.
	 */
	public BandData asRefresh() {
		// Passes every component through unchanged except refreshOnly, which becomes true; the
		// lists and the request and team records are shared by reference with this instance, not
		// copied.
		return new BandData(server, slots, used, extraHomesLevel, swiftLevel, cooldownLeft,
				raidDistance, raid, ignoring, hasSpawn, hasBack, spawnCost, spawnPieces, spawnAfford, skipCoins,
				coins, homes, warps, players, rtpServers, request, admin, accessOn, access, true, team);
	}

	public record HomeEntry(String name, String server, String world,
	                        int x, int y, int z, boolean locked, boolean nearRaid, String icon) {}

	public record WarpEntry(String name, String server, String world,
	                        int x, int y, int z, int cost, boolean nearRaid, String icon,
	                        int opensAt, boolean pieces, boolean afford) {}

	public record PlayerEntry(String name, String server) {}

	public record RequestEntry(String from, String server, boolean here, int secondsLeft) {}

	public record AccessEntry(String server, String state, String left, int token) {}

	public record MateEntry(String uuid, String name, boolean leader, String state, String server, String seen,
	                        boolean reachable, boolean nearRaid) {}

	public record AllyEntry(String uuid, String name, String teamName, int colour, String state,
	                        String server, String dimension, String coords, String seen,
	                        boolean reachable, boolean nearRaid) {}

	public record TeamEntry(String name, int colour, String leader, List<MateEntry> mates,
	                        String alliance, List<AllyEntry> allies) {}

	/**
	 * Writes in the exact order decode reads: ints through m_130130_ (read back with m_130242_),
	 * strings through m_130070_ (read back with m_130277_), and coordinates and colours with
	 * fixed-width writeInt. Adding, removing or reordering a write here without the same change in
	 * decode shifts every later read.
	 */
	public void encode(final FriendlyByteBuf buf) {
		buf.m_130070_(server);
		buf.m_130130_(slots);
		buf.m_130130_(used);
		buf.m_130130_(extraHomesLevel);
		buf.m_130130_(swiftLevel);
		buf.m_130130_(cooldownLeft);
		buf.m_130130_(raidDistance);
		buf.writeBoolean(raid);
		buf.writeBoolean(ignoring);
		buf.writeBoolean(hasSpawn);
		buf.writeBoolean(hasBack);
		buf.m_130130_(spawnCost);
		buf.writeBoolean(spawnPieces);
		buf.writeBoolean(spawnAfford);
		buf.m_130130_(skipCoins);
		buf.m_130130_(coins);
		// Each list is prefixed by its size so decode knows how many entries follow; an empty list
		// writes only a count of 0. Per home the order is name, server, world, icon, then x, y, z,
		// locked, nearRaid, so icon is sent fourth though it is the last record component.
		buf.m_130130_(homes.size());
		for (final HomeEntry h : homes) {
			buf.m_130070_(h.name());
			buf.m_130070_(h.server());
			buf.m_130070_(h.world());
			buf.m_130070_(h.icon());
			buf.writeInt(h.x());
			buf.writeInt(h.y());
			buf.writeInt(h.z());
			buf.writeBoolean(h.locked());
			buf.writeBoolean(h.nearRaid());
		}
		// Warps follow the same pattern: four strings with icon fourth, three coordinates, then
		// cost, nearRaid, opensAt, pieces and afford.
		buf.m_130130_(warps.size());
		for (final WarpEntry w : warps) {
			buf.m_130070_(w.name());
			buf.m_130070_(w.server());
			buf.m_130070_(w.world());
			buf.m_130070_(w.icon());
			buf.writeInt(w.x());
			buf.writeInt(w.y());
			buf.writeInt(w.z());
			buf.m_130130_(w.cost());
			buf.writeBoolean(w.nearRaid());
			buf.m_130130_(w.opensAt());
			buf.writeBoolean(w.pieces());
			buf.writeBoolean(w.afford());
		}
		buf.m_130130_(players.size());
		for (final PlayerEntry p : players) {
			buf.m_130070_(p.name());
			buf.m_130070_(p.server());
		}
		buf.m_130130_(rtpServers.size());
		// Each server name is written in list order after the count, and decode rebuilds the list
		// in that order.
		rtpServers.forEach(buf::m_130070_);
		// A presence flag precedes the optional request; when request is null only false is
		// written and its four fields are skipped.
		buf.writeBoolean(request != null);
		if (request != null) {
			buf.m_130070_(request.from());
			buf.m_130070_(request.server());
			buf.writeBoolean(request.here());
			buf.m_130130_(request.secondsLeft());
		}
		buf.writeBoolean(admin);
		buf.writeBoolean(accessOn);
		buf.m_130130_(access.size());
		for (final AccessEntry a : access) {
			buf.m_130070_(a.server());
			buf.m_130070_(a.state());
			buf.m_130070_(a.left());
			buf.m_130130_(a.token());
		}
		// refreshOnly goes out before the team block, so decode must read it before checking the
		// team flag.
		buf.writeBoolean(refreshOnly);
		// Team data is written only when team is non-null: name, leader, then colour, though the
		// record declares colour before leader, followed by the counted mates, the alliance string
		// and the counted allies.
		buf.writeBoolean(team != null);
		if (team != null) {
			buf.m_130070_(team.name());
			buf.m_130070_(team.leader());
			buf.writeInt(team.colour());
			buf.m_130130_(team.mates().size());
			for (final MateEntry m : team.mates()) {
				buf.m_130070_(m.uuid());
				buf.m_130070_(m.name());
				buf.m_130070_(m.state());
				buf.m_130070_(m.server());
				buf.m_130070_(m.seen());
				buf.writeBoolean(m.leader());
				buf.writeBoolean(m.reachable());
				buf.writeBoolean(m.nearRaid());
			}
			buf.m_130070_(team.alliance());
			buf.m_130130_(team.allies().size());
			// Each ally sends its eight strings first, then colour as an int and the two flags;
			// decode moves colour back to the fourth constructor slot.
			for (final AllyEntry a : team.allies()) {
				buf.m_130070_(a.uuid());
				buf.m_130070_(a.name());
				buf.m_130070_(a.teamName());
				buf.m_130070_(a.state());
				buf.m_130070_(a.server());
				buf.m_130070_(a.dimension());
				buf.m_130070_(a.coords());
				buf.m_130070_(a.seen());
				buf.writeInt(a.colour());
				buf.writeBoolean(a.reachable());
				buf.writeBoolean(a.nearRaid());
			}
		}
	}

	/**
	 * The buffer must hold exactly the layout encode produced, starting at the server string. For
	 * example, a home list of two entries is read as a count of 2 followed by two runs of four
	 * strings, three ints and two booleans.
	 */
	public static BandData decode(final FriendlyByteBuf buf) {
		final String server = buf.m_130277_();
		final int slots = buf.m_130242_();
		final int used = buf.m_130242_();
		final int extra = buf.m_130242_();
		final int swift = buf.m_130242_();
		final int cooldown = buf.m_130242_();
		final int raidDistance = buf.m_130242_();
		final boolean raid = buf.readBoolean();
		final boolean ignoring = buf.readBoolean();
		final boolean hasSpawn = buf.readBoolean();
		final boolean hasBack = buf.readBoolean();
		final int spawnCost = buf.m_130242_();
		final boolean spawnPieces = buf.readBoolean();
		final boolean spawnAfford = buf.readBoolean();
		final int skipCoins = buf.m_130242_();
		final int coins = buf.m_130242_();
		int n = buf.m_130242_();
		final List<HomeEntry> homes = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			final String hn = buf.m_130277_();
			final String hs = buf.m_130277_();
			final String hw = buf.m_130277_();
			final String hi = buf.m_130277_();
			// Java evaluates arguments left to right, so the three readInt calls consume x, y and
			// z in turn and the two readBoolean calls fill locked and nearRaid; hi, read earlier
			// as the fourth string, is passed last to match the record.
			homes.add(new HomeEntry(hn, hs, hw, buf.readInt(), buf.readInt(), buf.readInt(),
					buf.readBoolean(), buf.readBoolean(), hi));
		}
		n = buf.m_130242_();
		final List<WarpEntry> warps = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			final String wn = buf.m_130277_();
			final String ws = buf.m_130277_();
			final String ww = buf.m_130277_();
			final String wi = buf.m_130277_();
			final int wx = buf.readInt();
			final int wy = buf.readInt();
			final int wz = buf.readInt();
			final int cost = buf.m_130242_();
			final boolean nearRaid = buf.readBoolean();
			final int opensAt = buf.m_130242_();
			// The last two booleans are read in order as pieces and afford, after cost, nearRaid
			// and opensAt were taken above.
			warps.add(new WarpEntry(wn, ws, ww, wx, wy, wz, cost, nearRaid, wi, opensAt,
					buf.readBoolean(), buf.readBoolean()));
		}
		n = buf.m_130242_();
		final List<PlayerEntry> players = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			players.add(new PlayerEntry(buf.m_130277_(), buf.m_130277_()));
		}
		n = buf.m_130242_();
		final List<String> rtp = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			rtp.add(buf.m_130277_());
		}
		// A false flag yields null without reading further; true reads from, server, here and
		// secondsLeft in the order encode wrote them.
		final RequestEntry request = buf.readBoolean()
				? new RequestEntry(buf.m_130277_(), buf.m_130277_(), buf.readBoolean(), buf.m_130242_()) : null;
		final boolean admin = buf.readBoolean();
		final boolean accessOn = buf.readBoolean();
		n = buf.m_130242_();
		final List<AccessEntry> access = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			final String as = buf.m_130277_();
			final String st = buf.m_130277_();
			final String lf = buf.m_130277_();
			access.add(new AccessEntry(as, st, lf, buf.m_130242_()));
		}
		final boolean refreshOnly = buf.readBoolean();
		TeamEntry team = null;
		if (buf.readBoolean()) {
			final String tn = buf.m_130277_();
			// Leader is read before colour, mirroring encode rather than the component order of
			// TeamEntry.
			final String tl = buf.m_130277_();
			final int colour = buf.readInt();
			n = buf.m_130242_();
			final List<MateEntry> mates = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				final String mu = buf.m_130277_();
				final String mn = buf.m_130277_();
				final String ms = buf.m_130277_();
				final String msv = buf.m_130277_();
				final String mseen = buf.m_130277_();
				// leader, reachable and nearRaid follow the five strings in that order
				mates.add(new MateEntry(mu, mn, buf.readBoolean(), ms, msv, mseen,
						buf.readBoolean(), buf.readBoolean()));
			}
			final String alliance = buf.m_130277_();
			n = buf.m_130242_();
			final List<AllyEntry> allies = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				final String au = buf.m_130277_();
				final String an = buf.m_130277_();
				final String at = buf.m_130277_();
				final String as = buf.m_130277_();
				final String asv = buf.m_130277_();
				final String ad = buf.m_130277_();
				final String ac = buf.m_130277_();
				final String aseen = buf.m_130277_();
				final int acolour = buf.readInt();
				allies.add(new AllyEntry(au, an, at, acolour, as, asv, ad, ac, aseen,
						buf.readBoolean(), buf.readBoolean()));
			}
			team = new TeamEntry(tn, colour, tl, mates, alliance, allies);
		}
		return new BandData(server, slots, used, extra, swift, cooldown, raidDistance, raid, ignoring,
				hasSpawn, hasBack, spawnCost, spawnPieces, spawnAfford, skipCoins, coins,
				homes, warps, players, rtp, request, admin, accessOn, access, refreshOnly, team);
	}
}
