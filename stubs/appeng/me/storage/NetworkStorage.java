// Stand-in for AE2's NetworkStorage: a grid's storage over the storages its nodes mount; an insert goes first to the storages that prefer the key.
package appeng.me.storage;

import java.util.List;
import java.util.function.Supplier;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.network.chat.Component;

public class NetworkStorage implements MEStorage {
    private final Supplier<List<MEStorage>> mounts;

    public NetworkStorage(Supplier<List<MEStorage>> mounts) {
        this.mounts = mounts;
    }

    @Override
    public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
        return mounts.get().stream().anyMatch(storage -> storage.isPreferredStorageFor(what, source));
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        List<MEStorage> storages = mounts.get();
        long inserted = 0;
        for (boolean preferred : new boolean[] {true, false}) {
            // Mounts are tried in the supplier's list order, with no priorities, unlike AE2, which
            // offers an insert to higher-priority storages first.
            for (MEStorage storage : storages) {
                if (inserted < amount && storage.isPreferredStorageFor(what, source) == preferred) {
                    inserted += storage.insert(what, amount - inserted, mode, source);
                }
            }
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = 0;
        for (MEStorage storage : mounts.get()) {
            if (extracted < amount) extracted += storage.extract(what, amount - extracted, mode, source);
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (MEStorage storage : mounts.get()) storage.getAvailableStacks(out);
    }

    @Override
    public Component getDescription() {
        return Component.literal("Network storage");
    }
}
