// Stand-in for Minecraft's LevelChunkSection: one 16-block-high section of a chunk, read through the chunk's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int sectionY;

    LevelChunkSection(ChunkAccess chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(chunk.getPos().getBlockAt(x, (sectionY << 4) + y, z));
    }

    /** Whether any block of the section, air included, matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        // Gives an exact answer from the stored blocks, unlike Minecraft, whose palette check may
        // say true for states no longer present.
        int stored = 0;
        for (var entry : chunk.blockStates().entrySet()) {
            if (BlockPos.of(entry.getKey()).getY() >> 4 != sectionY) continue;
            stored++;
            if (predicate.test(entry.getValue())) return true;
        }
        return stored < 4096 && predicate.test(Blocks.AIR.defaultBlockState());
    }
}
