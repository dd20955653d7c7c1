/*
 * Provides side data for a six-sided neighbor and port UI. It holds fixed six-slot arrays of world
 * directions, identifiers and relative sides, and turns a relative side into a world direction
 * from the block state's facing. It also builds labels, item icons and tooltips from the
 * neighboring block. Neighbor lookups return an empty stack or an "unloaded" text when the level
 * is null or the neighbor's chunk is not loaded, so `getBlockState` runs only for loaded chunks.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.api.orientation.BlockOrientation;
import appeng.api.orientation.RelativeSide;
import appeng.core.localization.ButtonToolTips;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Fabrication-neighbor side metadata. */
final class OsqNeighborDirections {

    /**
     * The index order here fixes the meaning of each slot in `IDS`.
     */
    static final Direction[] SIDES = { Direction.NORTH, Direction.WEST, Direction.EAST,
            Direction.SOUTH, Direction.UP, Direction.DOWN };

    /** Identifiers parallel to SIDES. */
    static final String[] IDS = { "d北", "d西", "d东", "d南", "d上", "d下" };

    /**
     * Same six-slot layout, positionally pairing front, left, right, back, top and bottom with
     * north, west, east, south, up and down.
     */
    static final RelativeSide[] OUTPUT_SIDES = { RelativeSide.FRONT, RelativeSide.LEFT,
            RelativeSide.RIGHT, RelativeSide.BACK, RelativeSide.TOP, RelativeSide.BOTTOM };

    private OsqNeighborDirections() { }

    /**
     * A horizontal-facing property takes priority when the state has one; otherwise the
     * orientation is derived from the whole state.
     */
    static Direction worldSide(BlockState state, RelativeSide side) {
        var orientation = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? BlockOrientation.get(state.getValue(BlockStateProperties.HORIZONTAL_FACING))
                : BlockOrientation.get(state);
        return orientation.getSide(side);
    }

    /**
     * TOP and BOTTOM reuse the UP and DOWN world labels. The four horizontal sides have their own
     * keys, whose fallback is the first letter of the enum name, e.g. LEFT gives "L".
     */
    static Component label(RelativeSide side) {
        return switch (side) {
            case TOP -> label(Direction.UP);
            case BOTTOM -> label(Direction.DOWN);
            case FRONT, BACK, LEFT, RIGHT -> Component.translatableWithFallback(
                    "gui.molecularmanipulator.fabrication.port.side_short."
                            + side.name().toLowerCase(Locale.ROOT),
                    side.name().substring(0, 1));
        };
    }

    static Component label(Direction side) {
        return text("side_short." + side.getName());
    }

    /**
     * Returns an empty stack for a null level, an unloaded chunk or air; otherwise a stack of the
     * neighbor's block.
     */
    static ItemStack icon(Level level, BlockPos pos, Direction side) {
        var neighbor = pos.relative(side);
        if (level == null || !level.hasChunkAt(neighbor)) return ItemStack.EMPTY;
        var state = level.getBlockState(neighbor);
        return state.isAir() ? ItemStack.EMPTY : new ItemStack(state.getBlock());
    }

    /**
     * `enabledSides` is a bitmask indexed by the direction's 3D data value, so NORTH (value 2) is
     * enabled when bit 4 is set.
     */
    static Component tooltip(Level level, BlockPos pos, Direction side, int enabledSides) {
        var neighbor = pos.relative(side);
        Component where = level == null || !level.hasChunkAt(neighbor)
                ? text("neighbor_unloaded")
                : level.getBlockState(neighbor).isAir()
                        ? text("neighbor_empty")
                        : level.getBlockState(neighbor).getBlock().getName();
        // `copy()` yields a mutable component so that the neighbor line can be appended after a
        // newline.
        return text("side_hint", text("side." + side.getName()),
                text((enabledSides & (1 << side.get3DDataValue())) != 0 ? "enabled" : "disabled"))
                .copy().append("\n").append(text("neighbor", where));
    }

    static Component tooltip(Level level, BlockPos pos, RelativeSide output,
            Direction side, int enabledSides) {
        // The switch covers every relative side. The result reads as the side label, " · ", then
        // the world-side tooltip.
        var label = switch (output) {
            case TOP -> ButtonToolTips.SideTop;
            case BOTTOM -> ButtonToolTips.SideBottom;
            case FRONT -> ButtonToolTips.SideFront;
            case BACK -> ButtonToolTips.SideBack;
            case LEFT -> ButtonToolTips.SideLeft;
            case RIGHT -> ButtonToolTips.SideRight;
        };
        return label.text().copy().append(" · ")
                .append(tooltip(level, pos, side, enabledSides));
    }

    /**
     * Every key used by this class is resolved under the fabrication port prefix.
     */
    private static Component text(String key, Object... args) {
        return OsqUi.tr("gui.molecularmanipulator.fabrication.port." + key, args);
    }
}
