// Stand-in for AE2's MEChestBlockEntity: a chest holding one storage cell, seen through a mounted view.
package appeng.blockentity.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * AE2's chest is a networked, powered machine with its own cell slot and grid node; this stub is a
 * plain block entity with neither, and its cell and storage are set from outside.
 */
public class MEChestBlockEntity extends BlockEntity {
    private ItemStack cell = ItemStack.EMPTY;
    @Nullable
    private StorageCell cellInventory;
    @Nullable
    private MEStorage mounted;

    public MEChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Puts a cell in the chest with the storage read from it, or empties the chest. */
    public void setCell(ItemStack cell, @Nullable StorageCell inventory) {
        this.cell = cell;
        this.cellInventory = inventory;
        this.mounted = inventory == null ? null : new Mounted(inventory);
        setChanged();
    }

    public ItemStack getCell() {
        return cell;
    }

    /** The mounted view the grid sees. */
    @Nullable
    public MEStorage getCellInventory(int slot) {
        return slot == 0 ? mounted : null;
    }

    @Nullable
    public StorageCell getOriginalCellInventory(int slot) {
        return slot == 0 ? cellInventory : null;
    }

    private record Mounted(StorageCell cell) implements MEStorage {
        @Override
        public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
            return cell.isPreferredStorageFor(what, source);
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            long inserted = cell.insert(what, amount, mode, source);
            if (mode == Actionable.MODULATE && inserted > 0) cell.persist();
            return inserted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long extracted = cell.extract(what, amount, mode, source);
            if (mode == Actionable.MODULATE && extracted > 0) cell.persist();
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            cell.getAvailableStacks(out);
        }

        @Override
        public Component getDescription() {
            return cell.getDescription();
        }
    }
}
