/*
 * A plain block that carries a GLYPH state from 0 to 5, one value per glyph. It adds no behaviour,
 * so the glyph it shows is whatever state the placing code gives it.
 */
package com.zenrefen.molecularmanipulator.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A stone in the End warp ruin showing one of the six glyphs of the warp coordinates; the ruin's
 * three inscriptions are painted from the world seed.
 */
public final class WarpCoordinateInscriptionBlock extends Block {
    /**
     * Six values, 0 through 5; a placed block shows glyph 0 until its state is changed.
     */
    public static final IntegerProperty GLYPH = IntegerProperty.create("glyph", 0, 5);

    public WarpCoordinateInscriptionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(GLYPH, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GLYPH);
    }
}
