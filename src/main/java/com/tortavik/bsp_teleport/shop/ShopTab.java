package com.tortavik.bsp_teleport.shop;

import com.tortavik.bsp_teleport.access.AccessGrant;

/**
 * The shop tab that offers of each access kind belong in.
 */
public enum ShopTab {
	/**
	 * Order of the tabs as listed.
	 */
	SERVERS, PORTALS, WARPS;

	public static ShopTab of(AccessGrant.Kind kind) {
		return switch (kind) {
			case PORTAL -> PORTALS;
			case WARP -> WARPS;
			// SERVER, and any kind not listed above, falls to the servers tab.
			default -> SERVERS;
		};
	}
}
