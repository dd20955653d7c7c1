/*
 * Exposes what a batching runner needs from a crafting CPU: its job id, pending tasks, inventory
 * and waiting-for lists, stop flag, copy limits and available work. It also carries callbacks to
 * record accepted copies and expected outputs, report failures or errors per pattern, and mark
 * state dirty. Runner is the separate entry point that drives dispatch against the grid's
 * services.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.service.CraftingService;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;

/**
 * AE2 seams needed to replace the copy-admission question of {@code CraftingCpuLogic}.
 */
public interface OmniNativeBatchHost {
    boolean omniNative$virtualCpu();
    void omniNative$prefer(IPatternDetails pattern);
    UUID omniNative$jobId();
    Map<IPatternDetails, ?> omniNative$tasks();
    ListCraftingInventory omniNative$inventory();
    ListCraftingInventory omniNative$waitingFor();
    boolean omniNative$stopped();
    long omniNative$maximumCopies();
    long omniNative$taskWindow(IPatternDetails pattern);
    void omniNative$accepted(IPatternDetails pattern, long copies);
    void omniNative$expect(AEKey key, long elementsPerCopy);
    void omniNative$fail(String message, Throwable throwable);
    void omniNative$error(IPatternDetails pattern, RuntimeException exception);
    void omniNative$markDirty();
    long omniNative$workAvailable();
    void omniNative$attempted(long acceptedCopies);

    interface Runner {
        /**
         * Receives a slot count together with the grid's crafting and energy services and the
         * level, and returns an int whose meaning is left to implementations.
         */
        int omniNative$run(int slots, CraftingService craftingService, IEnergyService energyService,
                           Level level);
    }
}
