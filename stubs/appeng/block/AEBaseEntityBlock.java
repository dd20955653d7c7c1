// Stand-in for AE2's AEBaseEntityBlock: a block that makes, finds and ticks its AE2 block entity.
package appeng.block;

import appeng.blockentity.AEBaseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends Block implements EntityBlock {
    private Class<T> blockEntityClass;
    private BlockEntityType<T> blockEntityType;
    private BlockEntityTicker<? super T> clientTicker;
    private BlockEntityTicker<? super T> serverTicker;

    protected AEBaseEntityBlock(Properties properties) {
        super(properties);
    }

    public void setBlockEntity(Class<T> blockEntityClass, BlockEntityType<T> blockEntityType,
            @Nullable BlockEntityTicker<? super T> clientTicker, @Nullable BlockEntityTicker<? super T> serverTicker) {
        this.blockEntityClass = blockEntityClass;
        this.blockEntityType = blockEntityType;
        this.clientTicker = clientTicker;
        this.serverTicker = serverTicker;
    }

    @Nullable
    public T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntityClass != null && blockEntityClass.isInstance(blockEntity) ? blockEntityClass.cast(blockEntity) : null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType.create(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityTicker<E> getTicker(Level level, BlockState state, BlockEntityType<E> type) {
        if (type != blockEntityType) return null;
        return (BlockEntityTicker<E>) (level.isClientSide() ? clientTicker : serverTicker);
    }

    /** The state the block shows for its block entity; unchanged unless a block overrides it. */
    protected BlockState updateBlockStateFromBlockEntity(BlockState currentState, T blockEntity) {
        return currentState;
    }

    /** For AEBaseBlockEntity.markForUpdate: the state for a block entity of this block's type. */
    public BlockState blockStateFor(BlockState currentState, AEBaseBlockEntity blockEntity) {
        return blockEntityClass != null && blockEntityClass.isInstance(blockEntity)
                ? updateBlockStateFromBlockEntity(currentState, blockEntityClass.cast(blockEntity)) : currentState;
    }

    /** The placing player owns the block entity. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        T blockEntity = getBlockEntity(level, pos);
        // This stub only gives the block entity its owner; AE2's block also takes the placed
        // item's custom name and imports the settings stored on the item.
        if (blockEntity != null && placer instanceof Player player) blockEntity.setOwner(player);
    }
}
