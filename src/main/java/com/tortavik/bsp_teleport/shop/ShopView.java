package com.tortavik.bsp_teleport.shop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the shop panel needs, built on the server: the shop's name, message and entries,
 * whether the viewer is an admin, the viewer's coins and teleport pieces, and the other shops
 * an admin can copy from.
 */
public record ShopView(BlockPos pos, String name, String message,
		List<ShopEntry> entries, boolean admin, int coins, long pieces,
		List<Source> sources) {

	/** Another shop in the world, as offered to the admin's "copy" list. */
	public record Source(String key, String label) {
	}

	/**
	 * decode() reads fields in exactly this order; both must change together.
	 */
	public void encode(FriendlyByteBuf buf) {
		buf.m_130064_(pos);
		buf.m_130070_(name).m_130070_(message);
		// Counts precede each list so decode() knows how many items to read.
		buf.m_130130_(entries.size());
		entries.forEach(e -> e.write(buf));
		buf.writeBoolean(admin);
		buf.m_130130_(coins);
		// Pieces are a long and are written as one, unlike coins.
		buf.m_130103_(pieces);
		buf.m_130130_(sources.size());
		sources.forEach(s -> buf.m_130070_(s.key()).m_130070_(s.label()));
	}

	public static ShopView decode(FriendlyByteBuf buf) {
		BlockPos pos = buf.m_130135_();
		String name = buf.m_130277_();
		String message = buf.m_130277_();
		int n = buf.m_130242_();
		List<ShopEntry> entries = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// Each entry is clamped again on arrival.
			entries.add(ShopEntry.read(buf));
		}
		boolean admin = buf.readBoolean();
		int coins = buf.m_130242_();
		long pieces = buf.m_130258_();
		n = buf.m_130242_();
		List<Source> sources = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			sources.add(new Source(buf.m_130277_(), buf.m_130277_()));
		}
		return new ShopView(pos, name, message, entries, admin, coins, pieces, sources);
	}
}
