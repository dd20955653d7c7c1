// Stand-in for NeoECOAE's PlanIdentity: what identifies a plan's patterns and the plan's overall signature.
package cn.dancingsnow.neoecoae.grid.crafting.planner.compile;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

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

    /** A pattern with an encoded item is known by it; one without only as the live object. */
    public static PatternIdentity patternIdentityFor(IPatternDetails pattern) {
        var definition = pattern.getDefinition();
        return definition == null ? new PatternIdentity(Kind.OBJECT, null) : new PatternIdentity(Kind.DEFINITION, definition);
    }

    public static boolean samePattern(IPatternDetails first, IPatternDetails second) {
        return first == second || first != null && second != null && first.getDefinition() != null
                && first.getDefinition().equals(second.getDefinition());
    }

    public static Signature of(ICraftingPlan plan) {
        var times = new LinkedHashMap<PatternIdentity, Long>();
        plan.patternTimes().forEach((pattern, amount) -> times.merge(patternIdentityFor(pattern), amount, Math::addExact));
        return new Signature(plan.finalOutput().what(), plan.finalOutput().amount(), times, map(plan.usedItems()),
                map(plan.emittedItems()), map(plan.missingItems()));
    }

    /** Two plans match when their signatures are equal. */
    public static boolean matches(ICraftingPlan plan, ICraftingPlan other) {
        return plan != null && other != null && (plan == other || of(plan).equals(of(other)));
    }

    private static Map<AEKey, Long> map(KeyCounter counter) {
        var result = new LinkedHashMap<AEKey, Long>();
        for (var entry : counter) result.put(entry.getKey(), entry.getLongValue());
        return result;
    }
}
