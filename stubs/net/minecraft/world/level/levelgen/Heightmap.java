// Stand-in for Minecraft's Heightmap: the kinds of column height a level can be asked for.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /**
         * One type only; Minecraft has six.
         */
        MOTION_BLOCKING_NO_LEAVES
    }
}
