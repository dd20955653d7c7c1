/*
 * Turns the world seed into per-key glyph indices and writes them into the warp ruin's coordinate
 * inscription blocks. A block is changed only if it lies inside the given bounds, sits in a loaded
 * chunk and shows a different glyph.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.block.WarpCoordinateInscriptionBlock;
import com.zenrefen.molecularmanipulator.registry.WarpContent;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Derives the warp coordinate glyphs from the world seed. */
public final class WarpCoordinates {
    public static final int GLYPH_COUNT = 6;
    private WarpCoordinates() {}

    /** The key-th base-6 digit of a seed-derived code. */
    public static int glyph(long seed, int key) {
        // The seeded generator yields a code from 1 to 215, so each of the first three base-6
        // digits can take any value from 0 to 5.
        int code = 1 + RandomSource.create(seed ^ 0x5E2D6B4A19C837F1L).nextInt(215);
        // Example: code 100 gives digit 4 for key 0; 100 / 6 = 16 gives 4 for key 1; 16 / 6 = 2
        // gives 2 for key 2.
        for (int index = 0; index < key; index++) code /= 6;
        return code % GLYPH_COUNT;
    }

    /** Repaints the three loaded coordinate inscriptions whose glyph doesn't match the seed. */
    public static void applyInscriptions(ServerLevelAccessor level, long seed, BoundingBox bounds) {
        for (int key = 0; key < 3; key++) {
            BlockPos pos = EndWarpRuinStructure.ORIGIN.offset(28, 22, 20 + key);
            // A null bounds skips the box check; chunk coordinates are block coordinates shifted
            // right by four.
            if (bounds != null && !bounds.isInside(pos)
                    || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.is(WarpContent.COORDINATE_INSCRIPTION.get())
                    && state.getValue(WarpCoordinateInscriptionBlock.GLYPH) != glyph(seed, key)) {
                level.setBlock(pos, state.setValue(WarpCoordinateInscriptionBlock.GLYPH,
                        glyph(seed, key)), Block.UPDATE_CLIENTS);
            }
        }
    }
}
