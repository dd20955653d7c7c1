// Stand-in for ExtendedAE's TileCrystalAssembler: a grid machine that starts asleep until its inputs change.
package com.glodblock.github.extendedae.common.tileentities;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.TickingRequest;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TileCrystalAssembler extends AENetworkedBlockEntity {
    public TileCrystalAssembler(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TickingRequest getTickingRequest(IGridNode node) {
        return new TickingRequest(1, 20, true, 1);
    }
}
