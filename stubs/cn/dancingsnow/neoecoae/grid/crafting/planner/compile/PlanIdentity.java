// Stand-in for NeoECOAE's PlanIdentity: what identifies a plan's patterns and the plan's overall signature.
package cn.dancingsnow.neoecoae.grid.crafting.planner.compile;

import java.util.Map;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

public final class PlanIdentity {
    private PlanIdentity() {
    }

    /** OBJECT: the live pattern object only; DEFINITION: its encoded item; STRUCTURAL: its item and its shape. */
    public enum Kind {
        OBJECT,
        DEFINITION,
        STRUCTURAL
    }

    public record PatternIdentity(Kind kind, @Nullable AEItemKey definition) {
    }

    public record Signature(AEKey finalWhat, long finalAmount, Map<PatternIdentity, Long> patternTimes,
                            Map<AEKey, Long> usedItems, Map<AEKey, Long> emittedItems, Map<AEKey, Long> missingItems) {
    }
}
