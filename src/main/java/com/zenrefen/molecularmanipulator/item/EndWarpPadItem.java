/*
 * Places its block one position above whichever block is clicked, whatever face was hit, by
 * rewriting the placement context.
 */
package com.zenrefen.molecularmanipulator.item;

import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class EndWarpPadItem extends BlockItem {
    public EndWarpPadItem(Block block, Item.Properties properties) { super(block, properties); }

    @Override
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        // Direction.UP becomes the clicked face of the new context, so placement logic sees an
        // upward placement.
        return BlockPlaceContext.at(context, context.getClickedPos().above(), Direction.UP);
    }
}
