/*
 * Describes the Fabrication Well as a fixed list of parts in local coordinates and turns them into
 * world positions for a given controller and facing. complete walks every part, the controller
 * included, and fails at the first position whose block is not that part's block. Member block
 * entities call worldPos with a zero origin to find their controller.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Fabrication Well. Part coordinates put the controller at (0, 2, -15); a part's offset from a
 * north-facing controller is (x, y - 2, z + 15).
 */
public final class MatterFabricationStructure {
    private MatterFabricationStructure() {}

    public enum PartType { CASING, CONTROLLER, PORT, PATTERN_ASSEMBLY }

    public record Part(int x, int y, int z, PartType type) {}

    private static final List<Part> PARTS = List.of(
            new Part(0, 1, -15, PartType.CASING),
            new Part(0, 2, -15, PartType.CONTROLLER),
            new Part(-1, 2, -15, PartType.PORT),
            new Part(1, 2, -15, PartType.PATTERN_ASSEMBLY));

    public static List<Part> parts() { return PARTS; }

    public static BlockPos worldPos(BlockPos controller, Direction facing, Part part) {
        // Shifts local coordinates so the controller sits at the origin before StructureOffsets
        // applies the facing; the casing at (0, 1, -15) becomes the offset (0, -1, 0).
        return StructureOffsets.worldPos(controller, facing, new BlockPos(part.x(), part.y() - 2, part.z() + 15));
    }

    public static BlockState partState(PartType type) {
        return switch (type) {
            // The casing is a plain vanilla copper block, so any copper block placed there counts.
            case CASING -> Blocks.COPPER_BLOCK.defaultBlockState();
            case CONTROLLER -> ModContent.MATTER_FABRICATION_CONTROLLER.get().defaultBlockState();
            case PORT -> ModContent.MATTER_FABRICATION_PORT.get().defaultBlockState();
            case PATTERN_ASSEMBLY -> ModContent.MATTER_FABRICATION_PATTERN_ASSEMBLY.get().defaultBlockState();
        };
    }

    /**
     * Only the part's coordinates are read: the state must be the block of the part that the
     * structure has there, so a position outside the structure accepts nothing.
     */
    public static boolean isValidCurrentBlockAt(BlockState state, Part part) {
        for (Part member : PARTS) {
            if (member.x() == part.x() && member.y() == part.y() && member.z() == part.z()) {
                // Only the block is compared, so any state of the right block passes.
                return state.is(partState(member.type()).getBlock());
            }
        }
        return false;
    }

    static boolean complete(Level level, BlockPos controller, Direction facing) {
        for (Part part : PARTS) {
            if (!isValidCurrentBlockAt(level.getBlockState(worldPos(controller, facing, part)), part)) return false;
        }
        return true;
    }
}
