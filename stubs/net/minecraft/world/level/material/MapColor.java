// Stand-in for Minecraft's MapColor: a block's colour on maps.
package net.minecraft.world.level.material;

/**
 * Only ids here; Minecraft's colours also hold an RGB value.
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(11);
    public static final MapColor METAL = new MapColor(6);
    public static final MapColor COLOR_BLACK = new MapColor(29);
    public static final MapColor COLOR_PURPLE = new MapColor(24);
    public static final MapColor SAND = new MapColor(2);
    public final int id;

    public MapColor(int id) {
        this.id = id;
    }
}
