/*
 * Lets a target prepare an admission for a request, or return null. The overload taking a crafting
 * service ignores it by default and delegates. Thunderbolt is a separate preparation hook with a
 * strict-inputs flag.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.networking.crafting.ICraftingService;

import org.jetbrains.annotations.Nullable;

public interface OmniCapacityTarget {

    @Nullable
    OmniCapacityAdmission omniDispatch$prepareTarget(OmniCapacityRequest request);

    default @Nullable OmniCapacityAdmission omniDispatch$prepareTarget(
            OmniCapacityRequest request, ICraftingService networkCraftingService) {
        return omniDispatch$prepareTarget(request);
    }

    interface Thunderbolt {
        @Nullable
        OmniCapacityAdmission omniDispatch$prepareThunderbolt(OmniCapacityRequest request, boolean strictInputs);
    }
}
