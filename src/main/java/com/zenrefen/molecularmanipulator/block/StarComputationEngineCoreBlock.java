/*
 * The core's block, with FACING, FORMED and STAR_ORRERY states. It faces the player when placed
 * and, like the casing, hands clicks to StarComputationInteraction.open. isStarOrrery lets callers
 * test the mode on any block state, not only a core's. All three states start at north, unformed
 * and outside star orrery mode, and placement changes only the facing.
 */
package com.zenrefen.molecularmanipulator.block;

import appeng.block.AEBaseEntityBlock;

import com.zenrefen.molecularmanipulator.blockentity.StarComputationEngineCoreBlockEntity;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationInteraction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Star Computation Engine core. A core placed by hand starts outside star orrery mode; its
 * block entity moves it into that mode on its first scan.
 */
public final class StarComputationEngineCoreBlock extends AEBaseEntityBlock<StarComputationEngineCoreBlockEntity> {
    /** Shared with the casing, the observation port and the position anchors. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /**
     * False both by default and at placement, so a core placed by hand starts outside star orrery
     * mode.
     */
    public static final BooleanProperty STAR_ORRERY = BooleanProperty.create("star_orrery");

    public StarComputationEngineCoreBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
        registerDefaultState(defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(FORMED, false).setValue(STAR_ORRERY, false));
    }

    public static boolean isStarOrrery(BlockState state) {
        // getValue throws when a state lacks the property. The hasProperty check makes states of
        // other blocks return false instead.
        return state.hasProperty(STAR_ORRERY) && state.getValue(STAR_ORRERY);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING, FORMED, STAR_ORRERY);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placer; FORMED and STAR_ORRERY keep their default values.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The same entry point as the casing, called with the core's position.
        return StarComputationInteraction.open(level, pos, player);
    }
}
