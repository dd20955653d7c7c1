/*
 * A lantern block with LIT and WATERLOGGED states. LIT sets a light level of 15 or 0. Placement
 * reads WATERLOGGED from the fluid in the clicked cell, and a waterlogged state reports water as
 * its fluid. Every placed lantern gets a SimulationLanternBlockEntity, which is built fresh from
 * its position and state.
 */
package com.zenrefen.molecularmanipulator.block;

import com.zenrefen.molecularmanipulator.blockentity.SimulationLanternBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A placed simulation lantern. It is lit unless the placing item says otherwise, and takes in the
 * water it is placed in. Its block entity keeps SimulationLanternLights in step.
 */
public final class SimulationLanternBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public SimulationLanternBlock() {
        super(BlockBehaviour.Properties.of().strength(3.5F).sound(SoundType.LANTERN).noOcclusion()
                .lightLevel(state -> state.getValue(LIT) ? 15 : 0));
        // Lit and dry by default. Placement keeps LIT true, so only a later state change turns it
        // off.
        registerDefaultState(defaultBlockState().setValue(LIT, true).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps any properties the base class adds.
        super.createBlockStateDefinition(builder);
        builder.add(LIT, WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Any fluid in the water tag counts, source or flowing.
        return defaultBlockState().setValue(WATERLOGGED,
                context.getLevel().getFluidState(context.getClickedPos()).is(FluidTags.WATER));
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // Without this a waterlogged lantern would report no fluid even though its state says it
        // holds water.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.defaultFluidState() : super.getFluidState(state);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SimulationLanternBlockEntity(pos, state);
    }
}
