/*
 * Turns a north-facing structure offset into a world position by rotating it with
 * StarOrreryLayout.rotationFor(facing) and adding it to the controller's position.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.starcomputation.StarOrreryLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Places the north-facing offsets of a structure around a controller turned to another facing.
 */
final class StructureOffsets {
    private StructureOffsets() {}

    static BlockPos worldPos(BlockPos controller, Direction facing, BlockPos offset) {
        return controller.offset(offset.rotate(StarOrreryLayout.rotationFor(facing)));
    }
}
