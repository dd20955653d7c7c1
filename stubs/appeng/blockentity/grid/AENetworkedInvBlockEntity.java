// Stand-in for AE2's AENetworkedInvBlockEntity: a networked block entity with an inventory.
package appeng.blockentity.grid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AENetworkedInvBlockEntity extends AENetworkedBlockEntity {
    public AENetworkedInvBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        // Only the superclass data is read here; AE2's class also reads its internal inventory
        // from the tag under "inv".
        super.loadTag(data, registries);
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
    }

    @Override
    public void onReady() {
        super.onReady();
    }
}
