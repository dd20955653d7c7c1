// Stand-in for Minecraft's DerivedLevelData: a dimension's level data that reads and writes through to the world's data.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    /** The world's settings are not read here. */
    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public long getGameTime() {
        return wrapped.getGameTime();
    }

    @Override
    public void setGameTime(long time) {
        // Time writes reach the wrapped data here, but Minecraft's DerivedLevelData ignores them.
        wrapped.setGameTime(time);
    }

    @Override
    public long getDayTime() {
        return wrapped.getDayTime();
    }

    @Override
    public void setDayTime(long time) {
        wrapped.setDayTime(time);
    }

    @Override
    public boolean isRaining() {
        return wrapped.isRaining();
    }

    @Override
    public boolean isThundering() {
        return wrapped.isThundering();
    }

    @Override
    public BlockPos getSpawnPos() {
        return wrapped.getSpawnPos();
    }

    @Override
    public float getSpawnAngle() {
        return wrapped.getSpawnAngle();
    }
}
