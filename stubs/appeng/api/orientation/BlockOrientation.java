// Stand-in for AE2's BlockOrientation: which world side each side of a turned block faces.
package appeng.api.orientation;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public record BlockOrientation(Direction facing) {
    public static BlockOrientation get(Direction facing) {
        return new BlockOrientation(facing);
    }

    /** Blocks without a facing face north. */
    public static BlockOrientation get(BlockState state) {
        return new BlockOrientation(state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH);
    }
}
