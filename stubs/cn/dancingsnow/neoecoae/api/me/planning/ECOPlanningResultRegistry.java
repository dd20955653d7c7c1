// Stand-in for NeoECOAE's ECOPlanningResultRegistry: ties an AE2 plan object to the planning result it came from.
package cn.dancingsnow.neoecoae.api.me.planning;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import appeng.api.networking.crafting.ICraftingPlan;

import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionContract;

import org.jetbrains.annotations.Nullable;

public final class ECOPlanningResultRegistry {
    // Plans are records, so equal plans share a result; entries go when the plan is collected.
    private static final Map<ICraftingPlan, Registered> RESULTS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Submission> SUBMISSION = new ThreadLocal<>();

    private ECOPlanningResultRegistry() {
    }

    public static void register(ICraftingPlan plan, ECOPlanningResult result) {
        RESULTS.put(plan, new Registered(new WeakReference<>(plan), result));
    }

    @Nullable
    public static ECOPlanningResult find(ICraftingPlan plan) {
        Registered registered = RESULTS.get(plan);
        return registered == null ? null : registered.result;
    }

    /** The result registered for this very plan object, not only an equal one. */
    @Nullable
    public static ECOPlanningResult findExact(ICraftingPlan plan) {
        Registered registered = RESULTS.get(plan);
        return registered != null && registered.plan.get() == plan ? registered.result : null;
    }

    /** The contract of the given result, else of the result registered for the plan. */
    @Nullable
    public static ECOExecutionContract resolveContract(ICraftingPlan plan, @Nullable ECOPlanningResult result) {
        ECOPlanningResult resolved = result != null ? result : find(plan);
        return resolved == null ? null : resolved.executionContract();
    }

    /** Runs a submission of the plan with its result attached on this thread. */
    public static <T> T withSubmissionAlias(ICraftingPlan plan, ECOPlanningResult result, Supplier<T> submission) {
        Submission previous = SUBMISSION.get();
        SUBMISSION.set(new Submission(plan, result));
        try {
            return submission.get();
        } finally {
            if (previous == null) SUBMISSION.remove();
            else SUBMISSION.set(previous);
        }
    }

    /** The result attached to the plan being submitted on this thread, if it is this plan. */
    @Nullable
    public static ECOPlanningResult activeSubmissionMetadata(ICraftingPlan plan) {
        Submission current = SUBMISSION.get();
        return current != null && current.plan == plan ? current.result : null;
    }

    private record Registered(WeakReference<ICraftingPlan> plan, ECOPlanningResult result) {
    }

    private record Submission(ICraftingPlan plan, ECOPlanningResult result) {
    }
}
