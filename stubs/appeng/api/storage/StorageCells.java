// Stand-in for AE2's StorageCells: the registered cell handlers, and the storage of a cell item through the first handler that knows it.
package appeng.api.storage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class StorageCells {
    private static final List<ICellHandler> HANDLERS = new CopyOnWriteArrayList<>();

    private StorageCells() {
    }

    public static void addCellHandler(ICellHandler handler) {
        if (!HANDLERS.contains(handler)) HANDLERS.add(handler);
    }

    /** The first handler that takes the item as a cell; null when none does. */
    @Nullable
    public static ICellHandler getHandler(ItemStack stack) {
        for (ICellHandler handler : HANDLERS) {
            if (handler.isCell(stack)) return handler;
        }
        return null;
    }

    /** The storage inside the cell item, told of changes through host; null when the item is no cell. */
    @Nullable
    public static StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
        ICellHandler handler = getHandler(stack);
        return handler == null ? null : handler.getCellInventory(stack, host);
    }
}
