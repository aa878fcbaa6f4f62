// Stand-in for Region Guard's world border: a box on x and z.
package com.tortavik.bsp_region_guard.api;

public record Border(double minX, double minZ, double maxX, double maxZ) {

    /** The longer side, in blocks. */
    public int size() {
        return (int) Math.max(maxX - minX, maxZ - minZ);
    }
}
