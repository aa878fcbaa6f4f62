/*
 * A shop's offer for one token number, with flags for the rent and full tiers, and how it is
 * stored in NBT and sent over the network; every entry read from either source is clamped into the
 * valid token range.
 */
package com.tortavik.bsp_teleport.shop;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * One thing a shop sells: a token number, and whether it is sold for rent and for full access.
 */
public record ShopEntry(int token, boolean rent, boolean full) {
	public static ShopEntry fresh(int token) {
		// New entries offer both tiers.
		return new ShopEntry(token, true, true);
	}

	public ShopEntry clean() {
		// Clamps the token to 1..20, e.g. 0 becomes 1 and 25 becomes 20.
		return new ShopEntry(Mth.m_14045_(token, 1, 20), rent, full);
	}

	public boolean sells(boolean fullTier) {
		return fullTier ? full : rent;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("Token", token);
		tag.m_128379_("Rent", rent);
		tag.m_128379_("Full", full);
		return tag;
	}

	public static ShopEntry load(CompoundTag tag) {
		return new ShopEntry(tag.m_128451_("Token"), tag.m_128471_("Rent"),
			tag.m_128471_("Full")).clean();
	}

	public void write(FriendlyByteBuf buf) {
		buf.m_130130_(token);
		buf.writeBoolean(rent);
		buf.writeBoolean(full);
	}

	public static ShopEntry read(FriendlyByteBuf buf) {
		// Fields are read in the order write sends them.
		return new ShopEntry(buf.m_130242_(), buf.readBoolean(), buf.readBoolean()).clean();
	}
}
