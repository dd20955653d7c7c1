/*
 * Describes the three-cell Sequence Array as offsets from a north-facing controller, turns them
 * into world positions by the controller's facing, and checks a placed structure cell by cell. The
 * NONE layout yields no parts, so STANDARD is the only layout with anything to check or place.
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
 * The Sequence Array: its controller, the molecular core above it and the empty cell above the core.
 */
public final class MolecularCenterStructure {
    private MolecularCenterStructure() {}

    public enum PartType { CONTROLLER, CORE, AIR }

    /**
     * The layout a controller is anchored in; NONE holds no parts, so it is never formed.
     */
    public enum StructureLayout {
        NONE(false),
        STANDARD(true);

        private final boolean formed;

        StructureLayout(boolean formed) { this.formed = formed; }

        public boolean isFormed() { return formed; }
    }

    /** offset is relative to a north-facing controller. */
    public record Part(BlockPos offset, PartType partType) {}

    /**
     * Controller at the origin, an iron-block core one above it, and a cell two above that must
     * hold air.
     */
    private static final List<Part> PARTS = List.of(
            new Part(BlockPos.ZERO, PartType.CONTROLLER),
            new Part(new BlockPos(0, 1, 0), PartType.CORE),
            new Part(new BlockPos(0, 2, 0), PartType.AIR));

    public static List<Part> parts() { return parts(StructureLayout.STANDARD); }

    /**
     * NONE gives an empty list; STANDARD gives the fixed three parts.
     */
    public static List<Part> parts(StructureLayout layout) { return layout.isFormed() ? PARTS : List.of(); }

    public static BlockPos worldPos(BlockPos controller, Direction facing, Part part) {
        return worldPos(controller, facing, part, StructureLayout.STANDARD);
    }

    public static BlockPos worldPos(BlockPos controller, Direction facing, Part part, StructureLayout layout) {
        // Turning the offset by facing is left to StructureOffsets.
        return StructureOffsets.worldPos(controller, facing, part.offset());
    }

    public static BlockState partState(PartType type) {
        return switch (type) {
            case CONTROLLER -> ModContent.MOLECULAR_CENTER_CONTROLLER.get().defaultBlockState();
            // The core part is a plain iron block.
            case CORE -> Blocks.IRON_BLOCK.defaultBlockState();
            case AIR -> Blocks.AIR.defaultBlockState();
        };
    }

    /** Air cells are not parts a structure can be made of. */
    public static boolean isStructurePart(BlockState state) {
        // True for the controller block or any iron block, wherever it stands.
        return state.is(ModContent.MOLECULAR_CENTER_CONTROLLER.get()) || state.is(Blocks.IRON_BLOCK);
    }

    /** Each part must hold its own block, and each air cell must be empty. */
    static boolean complete(Level level, BlockPos controller, Direction facing) {
        for (Part part : PARTS) {
            // Compares blocks rather than whole states, so block state properties such as facing
            // are ignored; returns false at the first cell that differs.
            if (!level.getBlockState(worldPos(controller, facing, part)).is(partState(part.partType()).getBlock())) return false;
        }
        return true;
    }
}
