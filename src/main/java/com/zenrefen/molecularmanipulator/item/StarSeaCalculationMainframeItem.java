/*
 * Hands block placement to the mainframe block's placeBuilding, which decides whether the
 * placement succeeds, and extends the tooltip with three hint lines.
 */
package com.zenrefen.molecularmanipulator.item;

import com.zenrefen.molecularmanipulator.block.StarSeaCalculationMainframeBlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

public final class StarSeaCalculationMainframeItem extends BlockItem {
    public StarSeaCalculationMainframeItem(StarSeaCalculationMainframeBlock block, Item.Properties properties) { super(block, properties); }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        // The cast holds because the constructor only accepts a StarSeaCalculationMainframeBlock.
        return ((StarSeaCalculationMainframeBlock) getBlock()).placeBuilding(context, state);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The inherited tooltip lines come first, followed by the placement, operation and network
        // hints.
        super.appendHoverText(stack, context, lines, flag);
        lines.add(Component.translatable("tooltip.molecularmanipulator.star_sea_calculation_mainframe.place").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.molecularmanipulator.star_sea_calculation_mainframe.operation").withStyle(ChatFormatting.DARK_AQUA));
        lines.add(Component.translatable("tooltip.molecularmanipulator.star_sea_calculation_mainframe.network").withStyle(ChatFormatting.GRAY));
    }
}
