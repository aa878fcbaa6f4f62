/*
 * Enumerates the kinds of request the staff GUI can make; each constant is a bare name with no
 * fields, methods or constructor of its own.
 */
package com.tortavik.bsp_teleport.admin;

/** Actions the staff GUI can request. */
public enum AdminAction {
    OPEN,
    SET_SETTING,
    SET_WARP,
    MOVE_WARP,
    WARP_COST,
    WARP_RESTRICT,
    DEL_WARP,
    WARP_ICON,
    RELOAD,
    GO_WARP,
    GO_SERVER,
    BRING_ALL,
    SEND_ALL,
    BRING_PLAYER,
    GO_PLAYER,
    GO_OFFLINE,
    WARP_PORTAL,
    GO_PORTAL,
    PORTAL_COMMAND,
    ACCESS_SERVER,
    TOKEN_ASSIGN,
    TOKEN_CLEAR,
    TOKEN_HOURS,
    TOKEN_HINT,
    TOKEN_STACK,
    WARP_RULE_ADD,
    WARP_RULE_DEL,
    TOKEN_PRICE
}
