/*
 * Describes the singularity multiblock as parts at offsets from a north-facing hub. It turns those
 * parts into world positions for the hub's real facing and checks a level against them.
 * parts(version) puts the hub at the origin, the core one block above it, and the node behind it
 * at a distance set by the version. complete tests each part with matches and then needs the cell
 * above the core to be air. A hub also accepts a node at any spot an older version used, and
 * compatibilityCollectionNodePositions lists those spots from OLDEST_VERSION up.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import com.zenrefen.molecularmanipulator.registry.SingularityContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Event Horizon Singularity: the hub, its core above it with an empty cell on top, and a
 * collection node behind the hub. Each structure version put the node one block further back;
 * a hub keeps the version it was built in.
 */
public final class SingularityStructure {
    private SingularityStructure() {}

    /**
     * New hubs take this version, so nodeOffset puts their node at (0, 0, 3).
     */
    public static final int VERSION = 4;
    private static final int OLDEST_VERSION = 2;

    public enum Type { HUB, CORE, COLLECTION_NODE }

    /** offset is relative to a north-facing hub. */
    public record Part(BlockPos offset, Type type) {}

    public static List<Part> parts() { return parts(VERSION); }

    public static List<Part> parts(int version) {
        return List.of(new Part(BlockPos.ZERO, Type.HUB), new Part(new BlockPos(0, 1, 0), Type.CORE),
                new Part(nodeOffset(version), Type.COLLECTION_NODE));
    }

    /**
     * Behind a north-facing hub is +z, so version 2 gives (0, 0, 1) and version 4 gives (0, 0, 3).
     */
    private static BlockPos nodeOffset(int version) {
        return new BlockPos(0, 0, version - 1);
    }

    /**
     * This is the cell on top of the core, two above the hub, and complete fails unless it holds
     * air.
     */
    public static List<BlockPos> requiredAir() { return List.of(new BlockPos(0, 2, 0)); }

    /** The node positions of the older versions, where a hub of this version still accepts a node. */
    public static List<BlockPos> compatibilityCollectionNodePositions(int version) {
        ArrayList<BlockPos> positions = new ArrayList<>();
        // The list is empty for version 2 or lower; for version 4 it holds the version 2 and 3
        // offsets, (0, 0, 1) and (0, 0, 2).
        for (int older = OLDEST_VERSION; older < version; older++) positions.add(nodeOffset(older));
        return positions;
    }

    public static BlockPos worldPos(BlockPos hub, Direction facing, Part part) {
        return worldPos(hub, facing, part.offset());
    }

    public static BlockPos worldPos(BlockPos hub, Direction facing, Part part, int version) {
        return worldPos(hub, facing, part.offset());
    }

    public static BlockPos worldPos(BlockPos hub, Direction facing, BlockPos offset) {
        return StructureOffsets.worldPos(hub, facing, offset);
    }

    public static BlockState state(Part part, Direction facing) {
        return switch (part.type()) {
            case HUB -> SingularityContent.SINGULARITY.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing);
            case CORE -> Blocks.OBSIDIAN.defaultBlockState();
            case COLLECTION_NODE -> SingularityContent.COLLECTION_NODE.get().defaultBlockState();
        };
    }

    /**
     * Only the block is compared, plus FACING when the expected state has it, which here means
     * only the hub; any other property of the placed state is ignored.
     */
    public static boolean matches(BlockState state, Part part, Direction facing) {
        BlockState expected = state(part, facing);
        return state.is(expected.getBlock()) && (!expected.hasProperty(HorizontalDirectionalBlock.FACING)
                || state.getValue(HorizontalDirectionalBlock.FACING) == facing);
    }

    /**
     * Returns null when pos is none of the version's three part positions; an older version's node
     * spot is not a part here and is tested by isCompatibilityCollectionNode instead.
     */
    @Nullable
    public static Part partAt(BlockPos hub, Direction facing, BlockPos pos, int version) {
        for (Part part : parts(version)) {
            if (worldPos(hub, facing, part).equals(pos)) return part;
        }
        return null;
    }

    public static boolean isCompatibilityCollectionNode(BlockPos hub, Direction facing, BlockPos pos, int version) {
        for (BlockPos offset : compatibilityCollectionNodePositions(version)) {
            if (worldPos(hub, facing, offset).equals(pos)) return true;
        }
        return false;
    }

    /**
     * Stops at the first part that doesn't match, and checks the air cell only after all three
     * parts pass.
     */
    static boolean complete(Level level, BlockPos hub, Direction facing, int version) {
        for (Part part : parts(version)) {
            if (!matches(level.getBlockState(worldPos(hub, facing, part)), part, facing)) return false;
        }
        for (BlockPos offset : requiredAir()) {
            if (!level.getBlockState(worldPos(hub, facing, offset)).isAir()) return false;
        }
        return true;
    }
}
