/*
 * Block half of the hub, with a single ONLINE state that defaults to false. The state is copied
 * from hub.isOnline() each time AE2's base class rebuilds the state from the block entity, so the
 * block's model can show whether the hub is linked.
 */
package com.zenrefen.molecularmanipulator.block;

import appeng.block.AEBaseEntityBlock;

import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** The Sequence wireless hub; ONLINE while its node is online on a wired grid. */
public final class SequenceWirelessHubBlock extends AEBaseEntityBlock<SequenceWirelessHubBlockEntity> {
    /**
     * Created under the name "online", which is the key the blockstate files use.
     */
    public static final BooleanProperty ONLINE = BooleanProperty.create("online");

    public SequenceWirelessHubBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
        registerDefaultState(defaultBlockState().setValue(ONLINE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ONLINE);
    }

    @Override
    protected BlockState updateBlockStateFromBlockEntity(BlockState currentState, SequenceWirelessHubBlockEntity hub) {
        // Only ONLINE is replaced; the rest of the current state is kept.
        return currentState.setValue(ONLINE, hub.isOnline());
    }
}
