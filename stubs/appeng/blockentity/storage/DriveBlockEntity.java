// Stand-in for AE2's DriveBlockEntity: a networked drive with ten cell slots; each cell in it is opened through the cell handlers and mounted into the grid's storage.
package appeng.blockentity.storage;

import java.util.function.Consumer;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEBlockEntities;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class DriveBlockEntity extends AENetworkedBlockEntity implements InternalInventoryHost, IStorageProvider, ISaveProvider, IChestOrDrive {
    private static final int SLOTS = 10;
    private final AppEngInternalInventory cells = new AppEngInternalInventory(this, SLOTS);
    private final StorageCell[] mounted = new StorageCell[SLOTS];

    public DriveBlockEntity(BlockPos pos, BlockState state) {
        super(AEBlockEntities.DRIVE, pos, state);
        getMainNode().addService(IStorageProvider.class, this);
    }

    public InternalInventory getInternalInventory() {
        return cells;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        // AE2's drive also sets the node's idle power use from the mounted cells' idle drain,
        // which this stub never does.
        mount(slot);
        IGrid grid = getMainNode().getGrid();
        if (grid != null) grid.getStorageService().invalidateCache();
        saveChanges();
    }

    private void mount(int slot) {
        mounted[slot] = StorageCells.getCellInventory(cells.getStackInSlot(slot), this);
    }

    @Override
    public int getCellCount() {
        return SLOTS;
    }

    /** The stand-in drive mounts each cell as it is. */
    @Override
    public MEStorage getCellInventory(int slot) {
        return mounted[slot];
    }

    @Override
    public StorageCell getOriginalCellInventory(int slot) {
        return mounted[slot];
    }

    @Override
    public void mountInventories(Consumer<MEStorage> mounts) {
        for (StorageCell cell : mounted) {
            if (cell != null) mounts.accept(cell);
        }
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        cells.writeToNBT(data, "inv", registries);
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        cells.readFromNBT(data, "inv", registries);
        for (int slot = 0; slot < SLOTS; slot++) mount(slot);
    }
}
