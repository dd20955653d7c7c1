// Stand-in for NeoECOAE's ECOBigOrderAdmission: whether a confirmed plan may run, and whether it waits for materials as a big order.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import java.util.function.LongUnaryOperator;

import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.ECOPlanningResult;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.PlanningStatus;

public final class ECOBigOrderAdmission {
    private ECOBigOrderAdmission() {
    }

    /** A successful plan runs; one short of ingredients only when forced or as a big order. */
    public static boolean allows(ECOPlanningResult result, boolean forced) {
        return result.plan() != null && (result.status() == PlanningStatus.SUCCESS
                || result.status() == PlanningStatus.MISSING_INGREDIENTS);
    }

    /** A plan missing ingredients that is not forced waits for them as a big order. */
    public static boolean waitsForMaterials(ECOPlanningResult result, boolean forced) {
        return !forced && result.status() == PlanningStatus.MISSING_INGREDIENTS;
    }

    /**
     * An unbounded key always holds enough; otherwise the snapshot must hold the amount and, for amounts within a
     * long, the storage must give it up in a simulated extraction.
     */
    public static boolean hasStoredAmount(PlannerAmount required, PlannerAmount stored, boolean unbounded,
            LongUnaryOperator simulateExtract) {
        if (unbounded) return true;
        if (stored.compareTo(required) < 0) return false;
        var needed = required.toBigInteger();
        return needed.bitLength() >= Long.SIZE || simulateExtract.applyAsLong(needed.longValueExact()) >= needed.longValueExact();
    }
}
