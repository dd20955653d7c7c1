// Stand-in for AE2's PatternContainer: a machine whose pattern slots a terminal reaches through its grid.
package appeng.helpers.patternprovider;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;

import org.jetbrains.annotations.Nullable;

public interface PatternContainer {
    @Nullable
    IGrid getGrid();

    InternalInventory getTerminalPatternInventory();
}
