// Stand-in for AE2's BlockOrientation: which world side each relative side of a block is, from the way its front faces.
package appeng.api.orientation;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The top is up for a front facing sideways, and north for a front facing up or down. Left is
 * the top crossed with the front: a block facing north has its left to the west.
 */
public record BlockOrientation(Direction front, Direction top) {
    public static BlockOrientation get(Direction facing) {
        return new BlockOrientation(facing, facing.getAxis().isVertical() ? Direction.NORTH : Direction.UP);
    }

    /** From the state's facing property, of all sides or of the horizontal ones; a block without one faces north. */
    public static BlockOrientation get(BlockState state) {
        // Reads only the facing, so any spin stored in the block state is ignored and the top is
        // always the default one; AE2's orientation also takes the block's spin into account.
        return get(state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING)
                : state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH);
    }

    public Direction getSide(RelativeSide side) {
        return switch (side) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case TOP -> top;
            case BOTTOM -> top.getOpposite();
            case LEFT -> left();
            case RIGHT -> left().getOpposite();
        };
    }

    private Direction left() {
        int tx = top.getStepX(), ty = top.getStepY(), tz = top.getStepZ();
        int fx = front.getStepX(), fy = front.getStepY(), fz = front.getStepZ();
        return Direction.getNearest(ty * fz - tz * fy, tz * fx - tx * fz, tx * fy - ty * fx);
    }
}
