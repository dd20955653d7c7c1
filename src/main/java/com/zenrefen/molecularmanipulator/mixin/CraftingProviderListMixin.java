/*
 * Exposes the provider list of AE2's CraftingProviderList through OmniProviderCursor.Indexed. It
 * gives index access to the providers, the current cycle iterator as a generation token, and a
 * rotating start index. The list and iterator are shadowed, not replaced, so AE2's own cycling
 * over them keeps working.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.networking.crafting.ICraftingProvider;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniProviderCursor;

import java.util.Iterator;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/// Supplies AE2's existing provider cycle to the shared dispatcher without replacing it.
@Mixin(targets = "appeng.me.service.helpers.NetworkCraftingProviders$CraftingProviderList", remap = false)
public abstract class CraftingProviderListMixin implements OmniProviderCursor.Indexed {
    @Shadow
    @Final
    private List<ICraftingProvider> providers;

    @Shadow
    private Iterator<ICraftingProvider> cycleIterator;

    @Unique
    private int molecularmanipulator$nextStart;

    @Override
    public int omniDispatch$size() {
        return providers.size();
    }

    @Override
    public ICraftingProvider omniDispatch$get(int index) {
        return providers.get(index);
    }

    @Override
    public Object omniDispatch$generation() {
        return cycleIterator;
    }

    @Override
    public int omniDispatch$start() {
        // The counter wraps to 0 once it reaches the list size, then is returned and advanced.
        // With three providers, successive calls yield 0, 1, 2, 0. With an empty list every call
        // returns 0.
        int size = providers.size();
        if (molecularmanipulator$nextStart >= size) molecularmanipulator$nextStart = 0;
        return molecularmanipulator$nextStart++;
    }
}
