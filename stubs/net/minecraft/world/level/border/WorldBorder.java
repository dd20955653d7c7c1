// Stand-in for Minecraft's WorldBorder: the default border, 29,999,984 blocks from the centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX() + 0.5) < MAX_SIZE / 2 && Math.abs(pos.getZ() + 0.5) < MAX_SIZE / 2;
    }
}
