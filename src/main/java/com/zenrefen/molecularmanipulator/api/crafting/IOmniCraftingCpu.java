/*
 * Lets code ask whether a crafting CPU is an Omni material allocator, and check or clear its exact
 * stored items.
 */
package com.zenrefen.molecularmanipulator.api.crafting;

/** A crafting CPU whose materials an Omni Computation core allocates. */
public interface IOmniCraftingCpu {
    boolean isOmniMaterialAllocator();

    boolean hasExactStoredItems();

    void clearExactStoredItems();
}
