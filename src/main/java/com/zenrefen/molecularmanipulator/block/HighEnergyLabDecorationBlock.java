/*
 * Base class for platform pieces with horizontal FACING and LIT states. Subclasses supply the
 * codec, the shape and the inlet offset written for the south-facing layout. On placement a piece
 * faces the player, and getShape passes to the subclass's shape. The static setPowered is how LIT
 * changes: it finds candidate cells by turning the layout's offsets to the inlet's facing. It then
 * changes only the pieces that face that way and whose own inlet offset, turned the same way,
 * leads back to that inlet.
 */
package com.zenrefen.molecularmanipulator.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A piece of the observation ring's platform that is fed by a power interface, its inlet. It
 * faces like the platform and lights up while its inlet is powered.
 */
public abstract class HighEnergyLabDecorationBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    protected HighEnergyLabDecorationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected abstract MapCodec<? extends HighEnergyLabDecorationBlock> codec();

    /** The shape in a cell, for the state's facing. */
    protected abstract VoxelShape shape(BlockState state);

    /** Where the inlet feeding this piece stands, before turning by the facing. */
    protected abstract BlockPos inletOffset(BlockState state);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The piece faces back toward the placer. A player looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    /**
     * Lights or darkens the platform pieces fed by the inlet at the position: the platform and the
     * two cradles, where they face the inlet's way and point back at it.
     */
    public static void setPowered(Level level, BlockPos inlet, Direction facing, boolean powered) {
        // INLET points from the platform to the inlet, so the platform's cell is the inlet minus
        // it. INPUT and OUTPUT are already measured from the inlet, so they are added. For a
        // south-facing inlet at 10,0,10, the platform is at 10,0,13.
        BlockPos[] pieces = {
            inlet.subtract(LabPlatformGeometry.rotateOffset(LabPlatformGeometry.INLET, facing)),
            inlet.offset(LabPlatformGeometry.rotateOffset(LabPlatformGeometry.INPUT, facing)),
            inlet.offset(LabPlatformGeometry.rotateOffset(LabPlatformGeometry.OUTPUT, facing))
        };
        for (BlockPos pos : pieces) {
            BlockState state = level.getBlockState(pos);
            // The facing and back-pointing checks ignore pieces of another platform that happen to
            // stand in these cells. The LIT check skips writing a state that would not change.
            if (state.getBlock() instanceof HighEnergyLabDecorationBlock piece && state.getValue(FACING) == facing
                    && pos.offset(LabPlatformGeometry.rotateOffset(piece.inletOffset(state), facing)).equals(inlet)
                    && state.getValue(LIT) != powered) {
                // UPDATE_CLIENTS only sends the new state to clients. Neighbours are not notified.
                level.setBlock(pos, state.setValue(LIT, powered), Block.UPDATE_CLIENTS);
            }
        }
    }
}
