// Stand-in for AE2's StorageService: the grid's storage, with a listing cached until it is marked stale.
package appeng.me.service;

import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public class StorageService implements IStorageService {
    private final MEStorage storage;
    private final KeyCounter cachedAvailableStacks = new KeyCounter();
    private boolean cachedStacksNeedUpdate = true;

    public StorageService(MEStorage storage) {
        this.storage = storage;
    }

    @Override
    public MEStorage getInventory() {
        return storage;
    }

    @Override
    public KeyCounter getCachedInventory() {
        if (cachedStacksNeedUpdate) {
            cachedStacksNeedUpdate = false;
            cachedAvailableStacks.clear();
            storage.getAvailableStacks(cachedAvailableStacks);
        }
        return cachedAvailableStacks;
    }

    /** Marks the cached listing stale, as a storage change does. */
    public void invalidateCache() {
        cachedStacksNeedUpdate = true;
    }
}
