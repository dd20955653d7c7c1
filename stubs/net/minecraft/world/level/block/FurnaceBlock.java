// Stand-in for Minecraft's FurnaceBlock: the furnace, whose block entity smelts on the server each tick.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlock extends Block implements EntityBlock {
    public FurnaceBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FurnaceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ignores the type argument and casts whatever entity it is given, whereas Minecraft
        // returns a ticker only when the type is the furnace's.
        return level.isClientSide ? null : (tickLevel, pos, tickState, furnace) -> AbstractFurnaceBlockEntity.serverTick(tickLevel, pos, tickState,
                (AbstractFurnaceBlockEntity) furnace);
    }
}
