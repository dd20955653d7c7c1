// Stand-in for AE2's StorageCell: the storage inside a cell item, with its state and idle drain.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {
    CellState getStatus();

    double getIdleDrain();

    /** Writes changed contents back to the cell item. */
    void persist();

    default boolean canFitInsideCell() {
        return false;
    }
}
