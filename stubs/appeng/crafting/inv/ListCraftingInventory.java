// Stand-in for AE2's ListCraftingInventory: a crafting CPU's list of held or awaited amounts.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public class ListCraftingInventory implements ICraftingInventory {
    public final KeyCounter list = new KeyCounter();
    private final ChangeListener listener;

    public ListCraftingInventory() {
        this(key -> {
        });
    }

    public ListCraftingInventory(ChangeListener listener) {
        this.listener = listener;
    }

    @FunctionalInterface
    public interface ChangeListener {
        void onChange(AEKey key);
    }

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        if (mode == Actionable.MODULATE && amount > 0) {
            list.add(what, amount);
            listener.onChange(what);
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        long extracted = Math.min(list.get(what), Math.max(0, amount));
        if (mode == Actionable.MODULATE && extracted > 0) {
            list.remove(what, extracted);
            if (list.get(what) == 0) list.remove(what);
            listener.onChange(what);
        }
        return extracted;
    }

    @Override
    public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
        java.util.List<AEKey> found = new java.util.ArrayList<>();
        for (var entry : list.findFuzzy(input, appeng.api.config.FuzzyMode.IGNORE_ALL)) found.add(entry.getKey());
        return found;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void clear() {
        list.clear();
    }
}
