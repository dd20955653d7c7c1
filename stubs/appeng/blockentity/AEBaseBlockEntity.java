// Stand-in for AE2's AEBaseBlockEntity: a block entity with AE2's ready, save and owner hooks.
package appeng.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AEBaseBlockEntity extends BlockEntity {
    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** AE2 readies a block entity once it is in a loaded level on the server. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) onReady();
    }

    public void onReady() {
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        loadTag(tag, registries);
    }

    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public void saveChanges() {
        setChanged();
    }

    /** Called with the player who placed the block. */
    public void setOwner(Player player) {
    }
}
