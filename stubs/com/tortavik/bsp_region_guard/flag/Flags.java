// Stand-in for Region Guard's flags: the ones this mod checks.
package com.tortavik.bsp_region_guard.flag;

public final class Flags {

    public static final StateFlag ENTRY = new StateFlag("entry");
    public static final StateFlag TELEPORT_OUT = new StateFlag("teleport-out");
    public static final StateFlag TELEPORT_IN = new StateFlag("teleport-in");
    public static final StateFlag SET_HOME = new StateFlag("set-home");

    private Flags() {
    }
}
