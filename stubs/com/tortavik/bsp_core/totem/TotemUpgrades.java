// Stand-in for BSP-Core's totem upgrades: the buffs a totem gives.
package com.tortavik.bsp_core.totem;

public final class TotemUpgrades {

    public enum Buff { EXTRA_HOMES, SWIFT_TRAVEL }

    private TotemUpgrades() {
    }
}
