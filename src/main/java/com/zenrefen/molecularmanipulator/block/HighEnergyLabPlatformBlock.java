/*
 * Fills the base class's hooks for the platform piece. Its shape is a full-width, half-height
 * slab, which any turn leaves unchanged. Its inlet offset is INLET, the same offset setPowered
 * subtracts, so the platform's own check in setPowered leads back to the inlet.
 */
package com.zenrefen.molecularmanipulator.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The platform under the observation ring's effects, at the origin of the platform layout. */
public final class HighEnergyLabPlatformBlock extends HighEnergyLabDecorationBlock {
    /**
     * simpleCodec builds the block from its properties alone, and codec() returns this codec.
     */
    public static final MapCodec<HighEnergyLabPlatformBlock> CODEC = simpleCodec(HighEnergyLabPlatformBlock::new);

    public HighEnergyLabPlatformBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<HighEnergyLabPlatformBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape shape(BlockState state) {
        return LabPlatformGeometry.equipment("platform", state.getValue(FACING));
    }

    @Override
    protected BlockPos inletOffset(BlockState state) {
        return LabPlatformGeometry.INLET;
    }
}
