// Stand-in for Applied Enhancements' ExactScaledTaskReconciliation: a job's task windows and exact task counts after reconciling scaled patterns.
package com.appliedenhancements.runtime;

import java.math.BigInteger;
import java.util.Map;

import appeng.api.crafting.IPatternDetails;

public final class ExactScaledTaskReconciliation {
    private ExactScaledTaskReconciliation() {
    }

    public record Result(Map<IPatternDetails, Long> windows, Map<IPatternDetails, BigInteger> tasks) {
    }
}
