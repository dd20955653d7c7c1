/*
 * Casing block of the engine's shell. It carries the core's FORMED property plus its own INVISIBLE
 * flag. INVISIBLE stops the model from rendering. Any click with an empty hand goes to
 * StarComputationInteraction.open with the casing's own position.
 */
package com.zenrefen.molecularmanipulator.block;

import com.zenrefen.molecularmanipulator.starcomputation.StarComputationInteraction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The casing of the Star Computation Engine's shell. A formed shell turns invisible and a click on
 * it opens the engine.
 */
public class StarComputationEngineCasingBlock extends Block {
    public static final BooleanProperty INVISIBLE = BooleanProperty.create("invisible");

    public StarComputationEngineCasingBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
        // Starts unformed and visible.
        registerDefaultState(defaultBlockState().setValue(StarComputationEngineCoreBlock.FORMED, false)
                .setValue(INVISIBLE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This is the core's FORMED property object, not a copy, so code that reads FORMED works
        // on either block.
        builder.add(StarComputationEngineCoreBlock.FORMED, INVISIBLE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE only hides the model; the block keeps its shape for collision and clicks.
        return state.getValue(INVISIBLE) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return StarComputationInteraction.open(level, pos, player);
    }
}
