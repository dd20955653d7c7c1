// Stand-in for Minecraft's HorizontalDirectionalBlock: the horizontal facing property of turnable blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Lacks Minecraft's rotate and mirror overrides, which turn FACING along with the block.
     */
    protected HorizontalDirectionalBlock(Properties properties) {
        super(properties);
    }
}
