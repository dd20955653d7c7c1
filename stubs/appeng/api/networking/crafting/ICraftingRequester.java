// Stand-in for AE2's ICraftingRequester: a machine that asked for a crafting job and takes its output.
package appeng.api.networking.crafting;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public interface ICraftingRequester {
    long insertCraftedItems(ICraftingLink link, AEKey what, long amount, Actionable mode);
}
