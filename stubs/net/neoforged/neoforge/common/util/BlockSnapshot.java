// Stand-in for NeoForge's BlockSnapshot: a block state and block entity data taken at a position, which can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    @Nullable
    private final CompoundTag blockEntityData;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state, @Nullable CompoundTag blockEntityData) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.blockEntityData = blockEntityData;
    }

    /**
     * The dimension argument is unused, and the accessor is cast to Level, so any other
     * LevelAccessor throws ClassCastException. NeoForge's create keeps the dimension and takes any
     * LevelAccessor.
     */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        Level world = (Level) level;
        BlockEntity blockEntity = world.getBlockEntity(pos);
        return new BlockSnapshot(world, pos, world.getBlockState(pos),
                blockEntity == null ? null : blockEntity.saveWithFullMetadata(world.registryAccess()));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** Puts the state back with the given flags, and the block entity's data with it. */
    public boolean restore(int flags) {
        if (!level.setBlock(pos, state, flags)) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && blockEntityData != null) blockEntity.loadWithComponents(blockEntityData, level.registryAccess());
        return true;
    }
}
