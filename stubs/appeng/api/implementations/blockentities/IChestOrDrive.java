// Stand-in for AE2's IChestOrDrive: a machine holding storage cells by slot, each as the cell itself and as the view the grid mounts.
package appeng.api.implementations.blockentities;

import appeng.api.networking.security.IActionHost;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import org.jetbrains.annotations.Nullable;

public interface IChestOrDrive extends IActionHost {
    int getCellCount();

    @Nullable
    MEStorage getCellInventory(int slot);

    @Nullable
    StorageCell getOriginalCellInventory(int slot);
}
