/*
 * Gives read access to the private playerId of AE2's ExecutingCraftingJob as a nullable Integer.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.crafting.execution.ExecutingCraftingJob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ExecutingCraftingJob.class, remap = false)
public interface EcoOmniPlanJobAccessor {
    @Accessor("playerId")
    Integer ecoOmni$playerId();
}
