/*
 * Block half of the inlet. HORIZONTAL_FACING is set on placement to face the player, and LIT
 * copies the block entity's powered flag through AE2's hook that rebuilds the state from the block
 * entity.
 */
package com.zenrefen.molecularmanipulator.block;

import appeng.block.AEBaseEntityBlock;

import com.zenrefen.molecularmanipulator.blockentity.HighEnergyLabPowerInterfaceBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The observation ring's inlet: an ME machine that feeds the platform and is lit while powered.
 */
public final class HighEnergyLabPowerInterfaceBlock extends AEBaseEntityBlock<HighEnergyLabPowerInterfaceBlockEntity> {
    public HighEnergyLabPowerInterfaceBlock() {
        // Needs the correct tool to drop. Its blast resistance of 1200 is far above its hardness
        // of 5.
        super(Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.METAL));
        // Defaults to facing north and unlit. LIT stays false until the block entity reports
        // power.
        registerDefaultState(defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placer, just as the platform pieces do. The facing is what setPowered turns
        // the layout by.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState updateBlockStateFromBlockEntity(BlockState state, HighEnergyLabPowerInterfaceBlockEntity inlet) {
        // Every time the base class rebuilds the state from the block entity, LIT is set from
        // powered(). Only this block's own state changes here.
        return state.setValue(BlockStateProperties.LIT, inlet.powered());
    }
}
