/*
 * Lists constants naming each band action, from opening it through homes, warps, requests and team
 * controls.
 */
package com.tortavik.bsp_teleport.band;

public enum BandAction {
	OPEN,
	HOME,
	DEL_HOME,
	SET_HOME,
	WARP,
	TPA,
	TPA_HERE,
	ACCEPT,
	DENY,
	SPAWN,
	BACK,
	RTP,
	TOGGLE_IGNORE,
	TPNOW,
	ADMIN,
	HOME_ICON,
	ACCESS_CHOOSE,
	TEAM_GO,
	TEAM_REFRESH,
	MOVE_HOME,
	REPLACE_HOME,
	ALLY_ASK,
	MAP,
}
