// Stand-in for AE2's IStorageService: a grid's storage and its cached listing.
package appeng.api.networking.storage;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();

    KeyCounter getCachedInventory();

    /** Marks the cached listing stale, after the storage changed. */
    void invalidateCache();
}
