/*
 * This test feeds StarChartProjection a four-placement plan and checks which placements become
 * ghost blocks, the per-face masks that link neighbouring ghosts, and that advance drops the
 * ghosts the predicate reports as built. The third Placement argument marks air that stands for a
 * conflict.
 */
package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.network.BuildingPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

class StarChartProjectionTest {
    @Test
    void ghostsConnectAcrossThePlanAndShrinkAsBlocksGetBuilt() {
        TestGame.get();
        // Block state ids come from the registries, which is why the test game is started first.
        int stone = Block.getId(Blocks.STONE.defaultBlockState());
        int air = Block.getId(Blocks.AIR.defaultBlockState());
        BlockPos a = new BlockPos(0, 0, 0);
        BlockPos b = new BlockPos(1, 0, 0);
        StarChartProjection projection = new StarChartProjection();
        projection.replace(List.of(new BuildingPayloads.Placement(a, stone, false),
                new BuildingPayloads.Placement(new BlockPos(0, 1, 0), air, false),
                new BuildingPayloads.Placement(new BlockPos(0, 0, 1), air, true),
                new BuildingPayloads.Placement(b, stone, false)));

        // Plain air is left out; air marking a conflict stays.
        var blocks = projection.blocks();
        // The ghosts keep plan order with plain air removed: a, the conflict air at (0,0,1), then
        // b.
        assertEquals(List.of(a, new BlockPos(0, 0, 1), b), blocks.stream().map(SectionedGhostPreviewRenderer.GhostBlock::pos).toList());
        // A's east neighbour, listed after it, is its +u neighbour (bit 1) on the down, up, north
        // and south faces (0..3); B sees A as its -u neighbour (bit 0). East and west faces don't connect.
        assertEquals(1L << 1 | 1L << 9 | 1L << 17 | 1L << 25, blocks.get(0).masks());
        assertEquals(1L | 1L << 8 | 1L << 16 | 1L << 24, blocks.get(2).masks());
        // The conflict ghost links to nothing, and a's mask holds only its east-neighbour bits, so
        // the link doesn't hold in either direction along z.
        assertEquals(0L, blocks.get(1).masks());

        // advance returns false when nothing has been built and keeps all the ghosts.
        assertFalse(projection.advance((pos, state) -> false));
        // With b reported as built, advance returns true and b is dropped from the ghosts.
        assertTrue(projection.advance((pos, state) -> pos.equals(b)));
        assertEquals(List.of(a, new BlockPos(0, 0, 1)), projection.blocks().stream().map(SectionedGhostPreviewRenderer.GhostBlock::pos).toList());
    }
}
