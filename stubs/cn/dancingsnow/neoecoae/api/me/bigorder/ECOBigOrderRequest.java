// Stand-in for NeoECOAE's ECOBigOrderRequest: what a big order asks for and how it is planned; submitted to a CPU as a carrier plan.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;

import org.jetbrains.annotations.Nullable;

public record ECOBigOrderRequest(AEKey goal, BigInteger requested, boolean forced, ECOPlannerOptions options,
                                 Map<AEKey, BigInteger> pendingPreview) {
    private static final ThreadLocal<Carrier> SUBMITTING = new ThreadLocal<>();

    /** The whole output of the confirmed plan, with its missing materials as the preview. */
    public static ECOBigOrderRequest fromPlanningResult(ECOPlanningResult result, boolean forced, ECOPlannerOptions options) {
        var output = result.plan().finalOutput();
        var preview = new LinkedHashMap<AEKey, BigInteger>();
        result.exactMissingItems().forEach((key, amount) -> {
            if (amount.signum() > 0) preview.put(key, amount.toBigInteger());
        });
        return new ECOBigOrderRequest(output.what(), BigInteger.valueOf(output.amount()), forced, options, preview);
    }

    /** The request whose carrier plan is being submitted on this thread. */
    @Nullable
    public static ECOBigOrderRequest forSubmission(ICraftingPlan plan) {
        var carrier = SUBMITTING.get();
        return carrier != null && carrier.plan == plan ? carrier.request : null;
    }

    /** Hands the submission a carrier plan holding only the goal, at most Long.MAX_VALUE of it. */
    public <T> T submit(Function<ICraftingPlan, T> submission) {
        var plan = new CraftingPlan(new GenericStack(goal, requested.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact()),
                0, false, false, new KeyCounter(), new KeyCounter(), new KeyCounter(), Map.of());
        var previous = SUBMITTING.get();
        SUBMITTING.set(new Carrier(plan, this));
        try {
            return submission.apply(plan);
        } finally {
            SUBMITTING.set(previous);
        }
    }

    private record Carrier(ICraftingPlan plan, ECOBigOrderRequest request) {
    }
}
