// Stand-in for AE2's CompositeStorage: one storage per key type, behind one MEStorage.
package appeng.me.storage;

import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.network.chat.Component;

/**
 * Routes each call to the storage for the key's type; a type with no storage takes nothing and
 * yields nothing, and listings merge the stacks of every storage.
 */
public class CompositeStorage implements MEStorage {
    private Map<AEKeyType, MEStorage> storages;

    public CompositeStorage(Map<AEKeyType, MEStorage> storages) {
        this.storages = storages;
    }

    public void setStorages(Map<AEKeyType, MEStorage> storages) {
        this.storages = storages;
    }

    @Override
    public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
        MEStorage storage = storages.get(what.getType());
        return storage != null && storage.isPreferredStorageFor(what, source);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        MEStorage storage = storages.get(what.getType());
        return storage == null ? 0 : storage.insert(what, amount, mode, source);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        MEStorage storage = storages.get(what.getType());
        return storage == null ? 0 : storage.extract(what, amount, mode, source);
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (MEStorage storage : storages.values()) storage.getAvailableStacks(out);
    }

    @Override
    public Component getDescription() {
        return Component.literal("Composite storage");
    }
}
