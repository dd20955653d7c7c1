// Stand-in for NeoECOAE's ECOPlanningResultRegistry: ties an AE2 plan object to the planning result it came from.
package cn.dancingsnow.neoecoae.api.me.planning;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import appeng.api.networking.crafting.ICraftingPlan;

import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;

import org.jetbrains.annotations.Nullable;

public final class ECOPlanningResultRegistry {
    // Plans are records, so equal plans share a result; entries go when the plan is collected.
    private static final Map<ICraftingPlan, ECOPlanningResult> RESULTS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Submission> SUBMISSION = new ThreadLocal<>();

    private ECOPlanningResultRegistry() {
    }

    public static void register(ICraftingPlan plan, ECOPlanningResult result) {
        RESULTS.put(plan, result);
    }

    @Nullable
    public static ECOPlanningResult find(ICraftingPlan plan) {
        return RESULTS.get(plan);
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

    private record Submission(ICraftingPlan plan, ECOPlanningResult result) {
    }
}
