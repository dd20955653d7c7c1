// Stand-in for AE2's IStorageProvider: a grid-node service that mounts the storages its machine holds into the grid's storage.
package appeng.api.networking.storage;

import java.util.function.Consumer;

import appeng.api.storage.MEStorage;

public interface IStorageProvider {
    /** Hands each storage the machine offers to the grid now. */
    void mountInventories(Consumer<MEStorage> mounts);
}
