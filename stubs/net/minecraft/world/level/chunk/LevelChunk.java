// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level; block writes go through setBlockState.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    /** The sections of the level's build height, bottom first. */
    public LevelChunkSection[] getSections() {
        // This stub builds new sections on each call, whereas Minecraft returns the chunk's stored
        // array.
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int index = 0; index < sections.length; index++) {
            sections[index] = new LevelChunkSection(this, level.getSectionYFromSectionIndex(index));
        }
        return sections;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Stores the state, lets the old block clean up and the new one react, then creates or updates
     * the block entity, in the order the game does. Returns the old state, or null when unchanged.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        BlockPos immutable = pos.immutable();
        BlockState old = getBlockState(immutable);
        if (old == state) return null;
        // Unlike Minecraft, no heightmap or light updates follow the write.
        if (state.isAir()) blocks.remove(immutable.asLong());
        else blocks.put(immutable.asLong(), state);
        if (!level.isClientSide) old.onRemove(level, immutable, state, movedByPiston);
        else if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) removeBlockEntity(immutable);
        if (!level.isClientSide && !movedByPiston) state.onPlace(level, immutable, old, movedByPiston);
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(immutable);
            if (existing == null || existing.isRemoved()) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(immutable, state);
                if (created != null) level.setBlockEntity(created);
            } else {
                existing.setBlockState(state);
                level.updateBlockEntityTicker(existing);
            }
        }
        setUnsaved(true);
        return old;
    }

    /**
     * Unlike Minecraft, this neither sets the entity's level, clears its removed flag nor
     * registers its ticker.
     */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) previous.setRemoved();
        setUnsaved(true);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
            level.forgetBlockEntityTicker(removed);
        }
    }

    public Block blockAt(BlockPos pos) {
        return getBlockState(pos).getBlock();
    }

    /** The block entity's tick as the level runs it: bound to its ticker by the chunk. */
    public <T extends BlockEntity> TickingBlockEntity createTicker(T blockEntity, net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker) {
        return new BoundTickingBlockEntity<>(blockEntity, ticker);
    }

    /** A block entity bound to its ticker, as the chunk ticks it. */
    static final class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        private final T blockEntity;
        private final net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker;

        BoundTickingBlockEntity(T blockEntity, net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Override
        public void tick() {
            ticker.tick(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
        }
    }
}
