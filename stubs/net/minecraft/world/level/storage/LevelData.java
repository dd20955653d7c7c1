// Stand-in for Minecraft's LevelData: the time, weather and spawn a level reads.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    long getGameTime();

    long getDayTime();

    boolean isRaining();

    boolean isThundering();

    BlockPos getSpawnPos();

    float getSpawnAngle();
}
