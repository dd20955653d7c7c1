// Stand-in for AE2's InterfaceLogic: an ME interface's config slots and the stock slots that receive items.
package appeng.helpers;

import appeng.api.storage.MEStorage;
import appeng.helpers.externalstorage.GenericStackInv;

public class InterfaceLogic {
    private final GenericStackInv config;
    private final GenericStackInv storage;

    public InterfaceLogic(int slots) {
        this.config = new GenericStackInv(slots);
        this.storage = new GenericStackInv(slots);
    }

    public GenericStackInv getConfig() {
        return config;
    }

    public GenericStackInv getStorage() {
        return storage;
    }

    /** What is inserted into the interface from outside: its stock slots. */
    public MEStorage getInventory() {
        return storage;
    }
}
