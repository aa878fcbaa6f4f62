// Stand-in for Region Guard's state flag: a named flag that a region can deny.
package com.tortavik.bsp_region_guard.flag;

public record StateFlag(String name) {
}
