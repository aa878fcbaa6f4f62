package com.tortavik.bsp_teleport.access;

/** What a confirm click asked for. */
public enum AccessAction {
    /** Choose, then open. */
    CHOOSE_OPEN,
    /** Choose only. */
    CHOOSE
}
