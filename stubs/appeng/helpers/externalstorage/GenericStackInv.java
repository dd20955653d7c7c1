// Stand-in for AE2's GenericStackInv: slots of generic stacks with per-type capacities, usable as an MEStorage.
package appeng.helpers.externalstorage;

import java.util.IdentityHashMap;
import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class GenericStackInv implements MEStorage {
    protected final GenericStack[] stacks;
    private final Map<AEKeyType, Long> capacities = new IdentityHashMap<>();

    public GenericStackInv(int size) {
        this.stacks = new GenericStack[size];
    }

    public int size() {
        return stacks.length;
    }

    public boolean isEmpty() {
        for (GenericStack stack : stacks) if (stack != null) return false;
        return true;
    }

    @Nullable
    public GenericStack getStack(int slot) {
        return stacks[slot];
    }

    /**
     * No change listener is told of writes here, unlike AE2's, which calls one on each change.
     */
    public void setStack(int slot, @Nullable GenericStack stack) {
        stacks[slot] = stack == null || stack.amount() <= 0 ? null : stack;
    }

    public void setCapacity(AEKeyType type, long capacity) {
        capacities.put(type, capacity);
    }

    public long getCapacity(AEKeyType type) {
        return capacities.getOrDefault(type, Long.MAX_VALUE);
    }

    /** Items are also held to their stack size. */
    public long getMaxAmount(AEKey key) {
        if (key instanceof AEItemKey item) return Math.min(item.getMaxStackSize(), getCapacity(key.getType()));
        return getCapacity(key.getType());
    }

    public boolean isAllowedIn(int slot, AEKey what) {
        // Every key is allowed in every slot here; AE2's applies its supported key types and
        // filter.
        return true;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long inserted = 0;
        long limit = getMaxAmount(what);
        // Slots that already hold the key fill first, then empty slots.
        for (int pass = 0; pass < 2 && inserted < amount; pass++) {
            for (int slot = 0; slot < stacks.length && inserted < amount; slot++) {
                GenericStack current = stacks[slot];
                boolean matches = current != null && current.what().equals(what);
                if (pass == 0 ? !matches : current != null || !isAllowedIn(slot, what)) continue;
                long held = current == null ? 0 : current.amount();
                long added = Math.min(amount - inserted, limit - held);
                if (added <= 0) continue;
                if (mode == Actionable.MODULATE) stacks[slot] = new GenericStack(what, held + added);
                inserted += added;
            }
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = 0;
        for (int slot = 0; slot < stacks.length && extracted < amount; slot++) {
            GenericStack current = stacks[slot];
            if (current == null || !current.what().equals(what)) continue;
            long taken = Math.min(amount - extracted, current.amount());
            if (mode == Actionable.MODULATE) setStack(slot, new GenericStack(what, current.amount() - taken));
            extracted += taken;
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (GenericStack stack : stacks) if (stack != null) out.add(stack.what(), stack.amount());
    }

    @Override
    public Component getDescription() {
        return Component.literal("Generic stack inventory");
    }
}
