/*
 * Mixin accessor that exposes private fields of AE2's ExecutingCraftingJob: the inventory of
 * stacks the job still waits for, the remaining amount (readable and writable), and the final
 * output stack.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.stacks.GenericStack;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ListCraftingInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ExecutingCraftingJob.class, remap = false)
public interface ExactExecutingJobAccessor {
    @Accessor("waitingFor")
    ListCraftingInventory molecularmanipulator$getWaitingFor();

    @Accessor("remainingAmount")
    long molecularmanipulator$getRemaining();

    @Accessor("remainingAmount")
    void molecularmanipulator$setRemaining(long remaining);

    @Accessor("finalOutput")
    GenericStack molecularmanipulator$getFinalOutput();
}
