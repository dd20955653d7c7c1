package com.zenrefen.molecularmanipulator.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Places the north-facing offsets of a structure around a controller turned to another facing.
 */
final class StructureOffsets {
    private StructureOffsets() {}

    static BlockPos worldPos(BlockPos controller, Direction facing, BlockPos offset) {
        Rotation rotation = switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return controller.offset(offset.rotate(rotation));
    }
}
