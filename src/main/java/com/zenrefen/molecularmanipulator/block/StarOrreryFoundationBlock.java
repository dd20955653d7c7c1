/*
 * A stone foundation block with one boolean state, FORMED, that starts false and sets how the
 * block renders. A formed plinth draws nothing, and an unformed one draws its normal model.
 */
package com.zenrefen.molecularmanipulator.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A plinth of the Star Orrery foundation; FORMED while a formed orrery hides it. */
public final class StarOrreryFoundationBlock extends Block {
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public StarOrreryFoundationBlock() {
        // Hardness 2.2 and blast resistance 11, with stone sounds.
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.STONE));
        // FORMED already exists here because createBlockStateDefinition runs inside the superclass
        // constructor, so newly placed plinths start unformed.
        registerDefaultState(defaultBlockState().setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }
}
