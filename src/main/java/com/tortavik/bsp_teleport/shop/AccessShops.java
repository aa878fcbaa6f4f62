/*
 * Keeps a per-server record of every Access Shop block (dimension, position, name and a settings
 * snapshot) and runs the shop's server side: opening the panel, buying, editing and copying. Shop
 * blocks call remember and forget to keep the record current, and the record feeds the admin copy
 * list and copy. Opening a shop may first detour through a main-server choice, parking the shop in
 * AFTER_CHOICE until afterChoice runs. Purchases from a shop panel or from an access offer are
 * checked against the current terms, then pass through sell, which charges, then grants access or
 * hands over a token item, refunding when the grant fails.
 */
package com.tortavik.bsp_teleport.shop;

import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRules;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.block.AccessShopBlockEntity;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.item.AccessTokenItem;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's Access Shops and the buy flow. A shop is used and edited from within reach of its
 * block; admins also get a list of every other known shop to copy from.
 */
public final class AccessShops extends SavedData {
	private static final String ID = "bsp_teleport_shops";
	/**
	 * Maximum distance in blocks between the player and the shop block; near compares squared
	 * distances against this.
	 */
	private static final double REACH = 10.0;

	/** A shop as last remembered. */
	public record Known(String key, String dimension, BlockPos pos, String name, CompoundTag settings) {
		public String label() {
			// For example a shop named "Hub" at 10 64 -3 gives "Hub (10 64 -3)".
			return name + " (" + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ")";
		}
	}

	/**
	 * Keyed by the string from key(); insertion order is kept, so the copy list and the saved list
	 * keep the order in which shops were first remembered.
	 */
	private final Map<String, Known> shops = new LinkedHashMap<>();

	private static AccessShops get(MinecraftServer server) {
		// One instance per server, read through load when saved data exists under ID, otherwise
		// created empty.
		return server.m_129783_().m_8895_().m_164861_(AccessShops::load, AccessShops::new, ID);
	}

	private static String key(ServerLevel level, BlockPos pos) {
		// Dimension id plus block coordinates, e.g. a dimension id followed by " 10 64 -3"; load
		// rebuilds the same format so lookups match after a restart.
		return level.m_46472_().m_135782_() + " " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
	}

	public static void remember(ServerLevel level, BlockPos pos, AccessShopBlockEntity shop) {
		CompoundTag settings = new CompoundTag();
		// Snapshot of the shop's current settings; copy later reads its "Message" and entries from
		// this tag, so it is only as fresh as the last call here.
		shop.writeSettings(settings);
		AccessShops data = get(level.m_7654_());
		String k = key(level, pos);
		// Re-remembering the same position replaces the old entry under the same key.
		data.shops.put(k, new Known(k, level.m_46472_().m_135782_().toString(), pos.m_7949_(),
			shop.name(), settings));
		data.m_77762_();
	}

	public static void forget(ServerLevel level, BlockPos pos) {
		AccessShops data = get(level.m_7654_());
		// Only a removal that actually happened is followed by the change call, so forgetting an
		// unknown position changes nothing.
		if (data.shops.remove(key(level, pos)) != null) {
			data.m_77762_();
		}
	}

	/** Every shop in the world but this one. */
	public static List<Known> others(ServerLevel level, BlockPos pos) {
		String self = key(level, pos);
		List<Known> out = new ArrayList<>();
		get(level.m_7654_()).shops.values().forEach(k -> {
			if (!k.key().equals(self)) {
				out.add(k);
			}
		});
		return out;
	}

	// ── opening ─────────────────────────────────────────────────────────────────

	/**
	 * Opens the shop. A non-admin without a main server, while some servers are restricted, is
	 * asked to choose one first; the shop opens afterwards.
	 */
	public static void use(ServerPlayer player, BlockPos controller) {
		ServerLevel level = player.m_284548_();
		// Silently ignores clicks on a position that holds no shop block entity.
		if (!(level.m_7702_(controller) instanceof AccessShopBlockEntity shop)) {
			return;
		}
		boolean admin = Permissions.isAdmin(player);
		if (!AccessService.enabled() && !admin) {
			tell(player, "access.disabled");
			return;
		}
		// Admins skip the main-server choice; others are only asked when they have no main server
		// and at least one server is restricted.
		if (!admin && AccessService.mainServer(player) == null
			&& !AccessService.restricted(player.f_8924_).isEmpty()) {
			// Remembers which shop to reopen once the choice is made; a later use by the same
			// player overwrites it.
			AFTER_CHOICE.put(player.m_20148_(), net.minecraft.core.GlobalPos.m_122643_(
				level.m_46472_(), controller.m_7949_()));
			AccessService.showChoose(player);
			return;
		}
		open(player, level, controller, shop);
	}

	/**
	 * Pending shop per player between showChoose and afterChoice; entries are removed on use by
	 * afterChoice or on logout.
	 */
	private static final java.util.Map<java.util.UUID, net.minecraft.core.GlobalPos> AFTER_CHOICE
		= new java.util.HashMap<>();

	public static void afterChoice(ServerPlayer player) {
		// Removed before checking, so a stale entry is consumed even when the shop isn't reopened.
		net.minecraft.core.GlobalPos at = AFTER_CHOICE.remove(player.m_20148_());
		ServerLevel level = player.m_284548_();
		// The player may have moved, changed dimension or the block may be gone since the choice
		// was shown; any of these drops the reopen.
		if (at != null && at.m_122640_().equals(level.m_46472_()) && near(player, at.m_122646_())
			&& level.m_7702_(at.m_122646_()) instanceof AccessShopBlockEntity shop) {
			open(player, level, at.m_122646_(), shop);
		}
	}

	private static void open(ServerPlayer player, ServerLevel level, BlockPos controller,
			AccessShopBlockEntity shop) {
		boolean admin = Permissions.isAdmin(player);
		List<ShopView.Source> sources = new ArrayList<>();
		// Only admins receive the copy list; others get an empty sources list.
		if (admin) {
			others(level, controller).forEach(k ->
				sources.add(new ShopView.Source(k.key(), k.label())));
		}
		BandPackets.sendShop(player, new ShopView(controller, shop.name(), shop.message(),
			shop.entries(), admin, BspCore.coins(player), BspCore.teleportPieces(player),
			sources));
	}

	private static boolean near(ServerPlayer player, BlockPos pos) {
		// Measures to the block's top centre; e.g. a player 6 blocks east and 8 up gives 36 + 64 =
		// 100, exactly REACH squared, which still counts as in reach.
		return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5)
			<= REACH * REACH;
	}

	@Nullable
	private static AccessShopBlockEntity shopAt(ServerPlayer player, BlockPos controller) {
		ServerLevel level = player.m_284548_();
		// Returns null when the position check fails or the player is out of reach, so every panel
		// action requires the player to stand near the block.
		if (!level.m_46749_(controller) || !near(player, controller)) {
			return null;
		}
		return level.m_7702_(controller) instanceof AccessShopBlockEntity shop ? shop : null;
	}

	// ── buying ──────────────────────────────────────────────────────────────────

	/**
	 * A purchase. The client's idea of the shop can be an older one — tokens being reassigned or
	 * repriced meanwhile — so the slot index is the player's word on which offer they clicked, and
	 * every terms field is checked against the shop as it stands <b>now</b>. On any mismatch
	 * nothing is charged, nothing is granted, and the panel is handed the shop as it actually is.
	 */
	public static void buy(ServerPlayer player, BlockPos controller, int index, int tokenNumber,
			int expectedPrice, boolean fullTier, boolean take) {
		AccessShopBlockEntity shop = shopAt(player, controller);
		if (shop == null) {
			return; // Out of reach, or no shop there any more.
		}
		if (!AccessService.enabled()) {
			tell(player, "access.disabled");
			return;
		}

		List<ShopEntry> entries = shop.entries();
		// The assignment is looked up only when the index is in range, so a bad index can't throw
		// before the mismatch check below.
		com.tortavik.bsp_teleport.access.TokenAssignment token = index >= 0 && index < entries.size()
			? AccessService.tokens(player.f_8924_).get(entries.get(index).token()) : null;
		// Example: the panel showed token 5 at index 2 for 100, but the shop now lists token 6
		// there or the price is 120; any such difference lands here. A null assignment passes this
		// check and is reported as unassigned below.
		if (index < 0 || index >= entries.size() || !entries.get(index).sells(fullTier)
			|| entries.get(index).token() != tokenNumber
			|| token != null && (!token.price().sells(fullTier)
				|| token.price().price(fullTier) != expectedPrice)) {
			tell(player, "shop.changed");
			open(player, player.m_284548_(), controller, shop); // The shop as it is.
			return;
		}
		if (token == null) {
			tell(player, "access.token_unassigned", com.tortavik.bsp_teleport.access.TokenAssignment.roman(tokenNumber));
			return;
		}

		// The callback refreshes coins and entries on the panel after a successful sale.
		sell(player, token, fullTier, take,
			() -> {
				// Refresh the panel after the sale, if the shop is still in reach.
				AccessShopBlockEntity still = shopAt(player, controller);
				if (still != null) {
					open(player, player.m_284548_(), controller, still);
				}
			});
	}

	/**
	 * A purchase from an access offer. Access the player already holds can't be bought again;
	 * otherwise, unless the token is taken as an item, the interrupted trip resumes afterwards.
	 */
	public static void buyOffered(ServerPlayer player, int tokenNumber, int expectedPrice,
			boolean fullTier, boolean take) {
		if (!AccessService.enabled()) {
			tell(player, "access.disabled");
			return;
		}
		com.tortavik.bsp_teleport.access.TokenAssignment token
			= AccessService.tokens(player.f_8924_).get(tokenNumber);
		if (token == null) {
			tell(player, "access.token_unassigned",
				com.tortavik.bsp_teleport.access.TokenAssignment.roman(tokenNumber));
			return;
		}
		if (!token.price().sells(fullTier) || token.price().price(fullTier) != expectedPrice) {
			tell(player, "shop.price_changed");
			AccessService.reoffer(player, token.kind(), token.target());
			return;
		}
		// Server access is judged by mayEnter; other kinds by the player's stored grants at the
		// current time.
		boolean has = token.kind() == com.tortavik.bsp_teleport.access.AccessGrant.Kind.SERVER
			? AccessService.mayEnter(player, token.target())
			: com.tortavik.bsp_teleport.access.AccessRules.has(AccessService.grantsOf(
				player.f_8924_, player.m_20148_()), token.kind(), token.target(),
				System.currentTimeMillis());
		if (has) {
			tell(player, "shop.offer_held", token.target());
			return;
		}
		sell(player, token, fullTier, take,
			take ? null : () -> AccessService.resumeTrip(
				player, token.kind(), token.target()));
	}

	static void sell(ServerPlayer player, com.tortavik.bsp_teleport.access.TokenAssignment token,
			boolean fullTier, boolean take, @Nullable Runnable after) {
		net.minecraft.server.MinecraftServer server = player.f_8924_;
		com.tortavik.bsp_teleport.access.AccessGrant.Tier tier = fullTier
			? AccessGrant.Tier.FULL
			: AccessGrant.Tier.RENT;
		int hours = token.rentHours();

		// Only a direct grant is pre-checked against the player's grants; a token taken as an item
		// is not.
		if (!take) {
			String refusal = com.tortavik.bsp_teleport.access.AccessRules.refuse(
				AccessService.grantsOf(server, player.m_20148_()),
				token.kind(), token.target(), tier, System.currentTimeMillis());
			if (refusal != null) { // A key: refused without spending.
				tell(player, refusal, token.target());
				return;
			}
		}

		int price = token.price().price(fullTier);
		boolean pieces = token.price().pieces(fullTier);
		String name = "Access Token " + com.tortavik.bsp_teleport.access.TokenAssignment.roman(
			token.token());
		String reason = name + (fullTier ? " (full)" : " (rent)");

		// Price goes entirely to coins or entirely to teleport pieces; e.g. a price of 50 with
		// pieces set charges 0 coins and 50 pieces.
		com.tortavik.bsp_teleport.access.AccessChecks.charge(player,
			new com.tortavik.bsp_teleport.access.AccessChecks.Result(null, 0, 0, java.util.List.of()),
			pieces ? 0 : price, pieces ? price : 0, reason, paid -> {
				if (paid == null) {
					return; // Not paid; nothing was charged.
				}
				if (take) {
					// The player left before the payment came through: refund.
					if (player.m_9232_() || player.m_213877_()) {
						com.tortavik.bsp_teleport.access.AccessChecks.refund(server, paid, null);
						return;
					}
					net.minecraft.world.item.ItemStack stack
						= ((AccessTokenItem) ModItems.ACCESS_TOKENS[token.token() - 1].get())
							.stack(tier, fullTier ? 0 : hours);
					// When the stack isn't added to the inventory, it goes through the fallback
					// call instead, so the player never loses a paid token.
					if (!player.m_150109_().m_36054_(stack)) {
						player.m_36176_(stack, false);
					}
					tell(player, "shop.took", name, token.target());
				} else {
					String refused = AccessService.grant(server, player.m_20148_(), token.kind(),
						token.target(), tier, hours);
					if (refused != null) { // Refused after paying: refund.
						// Refund goes back to the player, unlike the item path, which refunds
						// without a player.
						com.tortavik.bsp_teleport.access.AccessChecks.refund(server, paid, player);
						tell(player, refused, token.target());
						return;
					}
					if (fullTier) {
						tell(player, "access.granted", token.target(), Component.m_237115_(
							"message.bsp_teleport.access.tier_full"));
					} else {
						tell(player, "access.granted_rent", token.target(),
							com.tortavik.bsp_teleport.access.AccessGrant.describeLeft(
								AccessRules.rentMs(hours)));
					}
				}
				// Played only after a successful sale, before the optional follow-up runs.
				player.m_9236_().m_5594_(null, player.m_20183_(),
					net.minecraft.sounds.SoundEvents.f_12275_,
					net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.4F);
				if (after != null) {
					after.run();
				}
			});
	}

	/** Saves the panel's edits to the shop; admins only, and only within reach. */
	public static void save(ServerPlayer player, BlockPos controller, String name, String message,
			List<ShopEntry> entries) {
		AccessShopBlockEntity shop = shopAt(player, controller);
		if (shop == null || !Permissions.isAdmin(player)) {
			return;
		}
		shop.configure(name, message, entries);
		tell(player, "shop.saved", shop.name());
		open(player, player.m_284548_(), controller, shop);
	}

	/** Overwrites this shop's message and entries with another's; the name stays, the shop stays open. */
	public static void copy(ServerPlayer player, BlockPos controller, String fromKey) {
		AccessShopBlockEntity shop = shopAt(player, controller);
		if (shop == null || !Permissions.isAdmin(player)) {
			return;
		}
		Known from = get(player.f_8924_).shops.get(fromKey);
		if (from == null) {
			tell(player, "shop.copy_gone");
			return;
		}
		// The target keeps its own name; message and entries come from the source's saved
		// snapshot.
		shop.configure(shop.name(), from.settings().m_128461_("Message"),
			AccessShopBlockEntity.readEntries(from.settings()));
		tell(player, "shop.copied", from.name());
		open(player, player.m_284548_(), controller, shop);
	}

	public static void onLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		AFTER_CHOICE.remove(event.getEntity().m_20148_());
	}

	private static void tell(ServerPlayer player, String key, Object... args) {
		player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
	}

	// ── persistence ─────────────────────────────────────────────────────────────

	private static AccessShops load(CompoundTag tag) {
		AccessShops data = new AccessShops();
		// Reads only list elements of NBT type 10 (compound).
		for (net.minecraft.nbt.Tag t : tag.m_128437_("Shops", 10)) {
			CompoundTag s = (CompoundTag) t;
			BlockPos pos = NbtUtils.m_129239_(s.m_128469_("Pos"));
			String dim = s.m_128461_("Dimension");
			// Rebuilt in the same format as key(), since the key itself isn't stored.
			String k = dim + " " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
			data.shops.put(k, new Known(k, dim, pos, s.m_128461_("Name"),
				s.m_128469_("Settings")));
		}
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		// Each shop is written with position, dimension, name and settings, in map order.
		for (Known k : shops.values()) {
			CompoundTag s = new CompoundTag();
			s.m_128365_("Pos", NbtUtils.m_129224_(k.pos()));
			s.m_128359_("Dimension", k.dimension());
			s.m_128359_("Name", k.name());
			s.m_128365_("Settings", k.settings());
			list.add(s);
		}
		tag.m_128365_("Shops", list);
		return tag;
	}
}
