/*
 * Adds pause state to AE2's CraftingCpuLogic for the shared dispatcher and carries a legacy
 * dispatch tag through NBT. The CPU counts as paused when the dispatcher has suspended it or when
 * a legacy tag is held. While paused, inserts accept nothing and a successful finishJob is
 * ignored, so the running job stays. readFromNBT loads the legacy tag around the original read,
 * and writeToNBT writes the held tag back only when the original write did not add one.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.crafting.execution.CraftingCpuLogic;
import appeng.crafting.execution.ExecutingCraftingJob;

import cn.dancingsnow.neoecoae.grid.crafting.planner.ae2.ECOExactCraftingPlan;

import com.zenrefen.molecularmanipulator.crafting.OmniCpuResources;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchHost;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchRunner;
import com.zenrefen.molecularmanipulator.integration.eco.EcoCpuDispatchAccess;
import com.zenrefen.molecularmanipulator.integration.eco.EcoCpuDispatchJournal;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanBridge;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/// Lets crafting CPU logic pause for the shared dispatcher and carries legacy ECO dispatch data.
@SuppressWarnings("UnstableApiUsage")
@Mixin(value = CraftingCpuLogic.class, remap = false, priority = 1200)
public abstract class EcoCpuDispatchMixin implements EcoCpuDispatchAccess, OmniCpuDispatchRunner {
    @Shadow
    private ExecutingCraftingJob job;

    @Unique
    private Tag molecularmanipulator$legacyEcoDispatch;

    @Unique
    private boolean molecularmanipulator$sharedDispatchPaused;

    @Override
    public boolean ecoOmni$dispatchPaused() {
        return molecularmanipulator$sharedDispatchPaused || molecularmanipulator$legacyEcoDispatch != null;
    }

    @Override
    public boolean omniDispatch$isExactPlan(ICraftingPlan plan) {
        return plan instanceof ECOExactCraftingPlan;
    }

    @Override
    public BigInteger omniDispatch$storageBytes(ICraftingPlan plan) {
        // Plans not owned by the bridge use their own byte count.
        if (!EcoOmniPlanBridge.owns(plan)) return BigInteger.valueOf(plan.bytes());

        var prepared = EcoOmniPlanBridge.prepare(plan);
        // A negative theoretical size is rejected, not clamped.
        if (prepared.theoreticalBytes().signum() < 0) throw new IllegalArgumentException(
            "Negative ECO storage allocation");

        // The allocation is the larger of the theoretical size and the bytes needed for the
        // deferred stock plus the plan's used items.
        var amounts = new HashMap<AEKey, BigInteger>(prepared.deferredStock());
        // Used item amounts are added to the deferred stock per key, so a key in both counts their
        // sum. For example, 100 deferred plus 28 used counts as 128 before conversion to bytes.
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) amounts.merge(used.getKey(),
            BigInteger.valueOf(used.getLongValue()), BigInteger::add);
        var initial = BigInteger.ZERO;
        for (Map.Entry<AEKey, BigInteger> amount : amounts.entrySet()) {
            initial = initial.add(OmniCpuResources.itemBytes(amount.getValue(),
                amount.getKey().getAmountPerByte()));
        }
        return prepared.theoreticalBytes().max(initial);
    }

    @Override
    public void omniDispatch$suspend(String failureId) {
        // The failure id is not stored. The flag stays set until a failed finish that leaves no
        // job, or a reload, clears it.
        molecularmanipulator$sharedDispatchPaused = true;
    }

    @WrapMethod(method = "finishJob")
    private void molecularmanipulator$preserveUncertainJob(boolean success, Operation<Void> finish) {
        // A successful finish while paused is dropped. A failed finish always runs, and the pause
        // state resets only if it left no job.
        if (success && ecoOmni$dispatchPaused()) return;
        finish.call(success);
        if (!success && job == null) {
            molecularmanipulator$legacyEcoDispatch = null;
            molecularmanipulator$sharedDispatchPaused = false;
        }
    }

    @WrapMethod(method = "insert")
    private long molecularmanipulator$preserveUncertainOutput(AEKey what, long amount, Actionable mode,
        Operation<Long> insert) {
        // Returning 0 reports that nothing was inserted, so no output enters the CPU while it is
        // paused.
        if (ecoOmni$dispatchPaused()) return 0L;
        return insert.call(what, amount, mode);
    }

    @WrapMethod(method = "readFromNBT")
    private void molecularmanipulator$readEcoDispatch(CompoundTag data, HolderLookup.Provider registries,
        Operation<Void> read) {
        // The journal is read before the original read. The pause flag is reset here, and any
        // positive credit is added to the dispatch energy only after the original read completes.
        var legacy = EcoCpuDispatchJournal.read(data.get("molecularmanipulator:ecoDispatch"));
        molecularmanipulator$legacyEcoDispatch = legacy.held();
        molecularmanipulator$sharedDispatchPaused = false;
        read.call(data, registries);
        if (legacy.credit().signum() > 0) ((OmniCpuDispatchHost) this).omniDispatch$dispatchEnergy()
            .addCredit(legacy.credit());
    }

    @WrapMethod(method = "writeToNBT")
    private void molecularmanipulator$writeEcoDispatch(CompoundTag data, HolderLookup.Provider registries,
        Operation<Void> write) {
        // Removing the key first means that, after the original write, its presence shows the
        // write produced it. Only when it is absent is a copy of the held legacy tag added.
        data.remove("molecularmanipulator:ecoDispatch");
        write.call(data, registries);
        if (!data.contains("molecularmanipulator:ecoDispatch") && molecularmanipulator$legacyEcoDispatch != null)
            data.put("molecularmanipulator:ecoDispatch", molecularmanipulator$legacyEcoDispatch.copy());
    }
}
