/*
 * Describes the Omni Computation structure as three vertical cells relative to the core, maps each
 * part type to the block it requires, and checks that every cell in the world holds exactly that
 * block. There is only the single STANDARD layout.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Omni Computation structure: the core, the casing below it and the empty cell above it.
 */
public final class OmniComputationStructure {
    private OmniComputationStructure() {}

    public enum PartType { CORE, CASING, AIR }

    public enum StructureLayout { STANDARD }

    /** offset is relative to a north-facing core. */
    public record Part(BlockPos offset, PartType type) {}

    /**
     * Core at the origin, a gold-block casing one below it and a cell one above it that must hold
     * air.
     */
    private static final List<Part> PARTS = List.of(
            new Part(BlockPos.ZERO, PartType.CORE),
            new Part(new BlockPos(0, -1, 0), PartType.CASING),
            new Part(new BlockPos(0, 1, 0), PartType.AIR));

    public static List<Part> parts() { return parts(StructureLayout.STANDARD); }

    public static List<Part> parts(StructureLayout layout) { return PARTS; }

    public static BlockPos worldPos(BlockPos core, Direction facing, Part part) {
        return worldPos(core, facing, part, StructureLayout.STANDARD);
    }

    public static BlockPos worldPos(BlockPos core, Direction facing, Part part, StructureLayout layout) {
        // Turning the offset by facing is left to StructureOffsets.
        return StructureOffsets.worldPos(core, facing, part.offset());
    }

    public static Block block(PartType type) {
        return switch (type) {
            case CORE -> ModContent.OMNI_COMPUTATION_CORE.get();
            // The casing part is a plain gold block.
            case CASING -> Blocks.GOLD_BLOCK;
            case AIR -> Blocks.AIR;
        };
    }

    /** Air cells are not parts a structure can be made of. */
    public static boolean isStructurePart(BlockState state) {
        return state.is(block(PartType.CORE)) || state.is(block(PartType.CASING));
    }

    static boolean complete(Level level, BlockPos core, Direction facing) {
        for (Part part : PARTS) {
            // Compares blocks only; any other block in a cell, including a non-air block in the
            // top cell, fails at once.
            if (!level.getBlockState(worldPos(core, facing, part)).is(block(part.type()))) return false;
        }
        return true;
    }
}
