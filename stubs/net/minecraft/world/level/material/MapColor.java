// Stand-in for Minecraft's MapColor: the colour a block shows on a map; no maps are drawn here.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283811_ = new MapColor();
    public static final MapColor f_283772_ = new MapColor();
    public static final MapColor f_283818_ = new MapColor();
    public static final MapColor f_283927_ = new MapColor();

    private MapColor() {
    }
}
