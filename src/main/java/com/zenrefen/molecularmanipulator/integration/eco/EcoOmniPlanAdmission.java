/*
 * Decides whether an Omni crafting CPU may take a crafting plan, and records per thread which plan
 * is being submitted so that supportsActive can recognise it during that submission. supports
 * first requires a CPU wired for ECO plans and Omni material allocation, then accepts ECO big
 * orders on a parent-order CPU, any plan ECO does not own, and owned plans that EcoOmniPlanBridge
 * can prepare. submitting and submittingForeign set a thread-local only for the duration of an
 * action and restore the earlier value, so nested submissions unwind correctly.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;

import com.zenrefen.molecularmanipulator.api.crafting.IOmniCraftingCpu;

import java.util.function.Supplier;

/** Decides which plans an Omni crafting CPU accepts and marks the plan
 *  currently being submitted on this thread. */
public final class EcoOmniPlanAdmission {
    /**
     * The prepared ECO plan under submission on this thread, set only inside submitting.
     */
    private static final ThreadLocal<EcoOmniPlanBridge.Prepared> ACTIVE = new ThreadLocal<>();
    /**
     * A plan submitted outside the ECO bridge on this thread, set only inside submittingForeign.
     */
    private static final ThreadLocal<ICraftingPlan> FOREIGN = new ThreadLocal<>();

    private EcoOmniPlanAdmission() {}

    public static boolean supports(ICraftingCPU cpu, ICraftingPlan plan) {
        // The cluster's logic must both handle plans and act as an Omni material allocator; any
        // other CPU refuses every plan.
        if (!(cpu instanceof CraftingCPUCluster cluster
                && cluster.craftingLogic instanceof EcoOmniPlanCpu wired
                && wired.ecoOmni$handlesPlans()
                && cluster.craftingLogic instanceof IOmniCraftingCpu omni
                && omni.isOmniMaterialAllocator())) return false;
        if (ECOBigOrderRequest.forSubmission(plan) != null
                && cluster.craftingLogic instanceof EcoOmniParentOrderCpu) return true;
        // Plans ECO does not own are accepted without preparation.
        if (!EcoOmniPlanBridge.owns(plan)) return true;
        // Owned plans are accepted only if they fully prepare; a rejected plan or a class-linking
        // failure yields false instead of propagating.
        try { return EcoOmniPlanBridge.prepare(plan) != null; }
        catch (RuntimeException | LinkageError invalid) { return false; }
    }

    public static boolean supportsActive(ICraftingPlan plan) {
        EcoOmniPlanBridge.Prepared prepared = ACTIVE.get();
        ICraftingPlan foreign = FOREIGN.get();
        // Compared by identity, so only the exact plan object under submission matches, plus the
        // parent order carrier.
        return EcoOmniParentOrder.submittingCarrier(plan)
                || prepared != null && prepared.original() == plan || foreign != null && foreign == plan;
    }

    public static <T> T submittingForeign(ICraftingPlan plan, Supplier<T> action) {
        ICraftingPlan previous = FOREIGN.get();
        FOREIGN.set(plan);
        try { return action.get(); }
        finally { if (previous == null) FOREIGN.remove(); else FOREIGN.set(previous); }
    }

    public static <T> T submitting(EcoOmniPlanBridge.Prepared prepared, Supplier<T> action) {
        EcoOmniPlanBridge.Prepared previous = ACTIVE.get();
        ACTIVE.set(prepared);
        try { return action.get(); }
        finally {
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }
}
