// Stand-in for AE2's ICraftingInventory: what a crafting CPU can take inputs from and put them back into.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public interface ICraftingInventory {
    void insert(AEKey what, long amount, Actionable mode);

    long extract(AEKey what, long amount, Actionable mode);

    /** The held keys that match the input when damage and components are ignored. */
    Iterable<AEKey> findFuzzyTemplates(AEKey input);
}
