// Stand-in for AE2's SupplierStorage: a storage view that forwards to whatever its supplier currently gives.
package appeng.api.storage;

import java.util.function.Supplier;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class SupplierStorage implements MEStorage {
    private final Supplier<MEStorage> supplier;

    public SupplierStorage(Supplier<MEStorage> supplier) {
        this.supplier = supplier;
    }

    @Nullable
    private MEStorage getDelegate() {
        return supplier.get();
    }

    @Override
    public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
        MEStorage delegate = getDelegate();
        return delegate != null && delegate.isPreferredStorageFor(what, source);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        MEStorage delegate = getDelegate();
        return delegate == null ? 0 : delegate.insert(what, amount, mode, source);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        MEStorage delegate = getDelegate();
        return delegate == null ? 0 : delegate.extract(what, amount, mode, source);
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        MEStorage delegate = getDelegate();
        if (delegate != null) delegate.getAvailableStacks(out);
    }

    @Override
    public Component getDescription() {
        MEStorage delegate = getDelegate();
        return delegate == null ? Component.empty() : delegate.getDescription();
    }
}
