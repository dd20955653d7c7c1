/*
 * Rebuilds exact crafting task amounts so they match the scaled pattern wrappers that were
 * projected. Each projected pattern missing from the exact map is traced through its scale chain
 * to an original in that map, and the original's amount is moved onto its wrappers, either as
 * native push counts when they add up exactly or by dividing by the largest multiplier. An
 * unresolvable wrapper or a runtime or linkage failure falls back to the exact amounts unchanged.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;

import com.appliedenhancements.api.AelisSmartDoublingApi;
import com.appliedenhancements.runtime.ExactScaledTaskReconciliation;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LegacyAelisTaskReconciliation {
    /**
     * Cap for the long windows in the result; larger exact amounts are clamped to it.
     */
    private static final BigInteger WINDOW = BigInteger.valueOf(Long.MAX_VALUE - 1L);

    private LegacyAelisTaskReconciliation() {
    }

    private record Scale(IPatternDetails original, BigInteger multiplier) {
    }

    public static ExactScaledTaskReconciliation.Result reconcile(
            Map<IPatternDetails, Long> projected, Map<IPatternDetails, BigInteger> exact) {
        // Nothing to redistribute when there are no exact amounts or both maps already name the
        // same patterns.
        if (exact.isEmpty() || exact.keySet().equals(projected.keySet())) {
            return new ExactScaledTaskReconciliation.Result(projected, exact);
        }
        LinkedHashMap<IPatternDetails, Map<IPatternDetails, BigInteger>> batches = new LinkedHashMap<>();
        try {
            // Groups each unmatched projected pattern under its resolved original with its
            // cumulative multiplier; one unresolvable pattern abandons the whole correction.
            for (IPatternDetails candidate : projected.keySet()) {
                if (exact.containsKey(candidate)) continue;
                Scale scale = resolve(candidate, exact);
                if (scale == null) return originalTasks(exact);
                IPatternDetails original = scale.original();
                batches.computeIfAbsent(original, ignored -> new LinkedHashMap<>())
                        .put(candidate, scale.multiplier());
            }
        } catch (RuntimeException | LinkageError unavailable) {
            return originalTasks(exact);
        }

        LinkedHashMap<IPatternDetails, BigInteger> corrected = new LinkedHashMap<>(exact);
        batches.forEach((original, wrappers) -> {
            // Removing first means an original whose amount is missing or not positive drops out
            // of the result instead of being carried over.
            BigInteger amount = corrected.remove(original);
            if (amount == null || amount.signum() <= 0) return;
            // With a natively managed wrapper, native push counts are accepted only if pushes
            // times multiplier, summed over the wrappers plus the original at scale 1, equals the
            // amount; e.g. a x4 wrapper pushed 2 times and the original pushed 3 times account for
            // 11.
            if (wrappers.keySet().stream().anyMatch(OmniNativeSmartDoubling::isExternallyManaged)) {
                LinkedHashMap<IPatternDetails, BigInteger> nativeTasks = new LinkedHashMap<>(wrappers);
                if (projected.containsKey(original)) nativeTasks.put(original, BigInteger.ONE);
                BigInteger nativeWork = BigInteger.ZERO;
                for (Map.Entry<IPatternDetails, BigInteger> task : nativeTasks.entrySet()) {
                    long pushes = projected.getOrDefault(task.getKey(), 0L);
                    if (pushes > 0L) nativeWork = nativeWork.add(BigInteger.valueOf(pushes).multiply(task.getValue()));
                }
                if (nativeWork.equals(amount)) {
                    nativeTasks.forEach((pattern, scale) -> {
                        long pushes = projected.getOrDefault(pattern, 0L);
                        if (pushes > 0L) corrected.put(pattern, BigInteger.valueOf(pushes));
                    });
                    return;
                }
            }
            // Otherwise the largest-multiplier wrapper takes the whole multiples and the original
            // keeps the remainder: amount 10 with multiplier 4 gives the wrapper 2 and the
            // original 2, and a zero remainder drops the original.
            Map.Entry<IPatternDetails, BigInteger> batch = wrappers.entrySet().stream()
                    .max(Map.Entry.comparingByValue()).orElse(null);
            if (batch == null) {
                corrected.put(original, amount);
                return;
            }
            BigInteger[] parts = amount.divideAndRemainder(batch.getValue());
            if (parts[0].signum() > 0) {
                corrected.put(batch.getKey(), parts[0]);
            }
            if (parts[1].signum() > 0) {
                corrected.put(original, parts[1]);
            }
        });
        return originalTasks(corrected);
    }

    /**
     * Skips null and non-positive entries, which also keeps nulls out of Map.copyOf, and returns
     * immutable copies.
     */
    private static ExactScaledTaskReconciliation.Result originalTasks(Map<IPatternDetails, BigInteger> exact) {
        LinkedHashMap<IPatternDetails, BigInteger> tasks = new LinkedHashMap<>();
        LinkedHashMap<IPatternDetails, Long> windows = new LinkedHashMap<>();
        exact.forEach((pattern, amount) -> {
            if (pattern == null || amount == null || amount.signum() <= 0) return;
            tasks.put(pattern, amount);
            windows.put(pattern, amount.min(WINDOW).longValueExact());
        });
        return new ExactScaledTaskReconciliation.Result(
                Map.copyOf(windows), Map.copyOf(tasks));
    }

    /**
     * Finds the exact-map entry a chain ends on: the pattern itself, or else the single unscaled,
     * non-native entry with the same definition; no match or two matches give null.
     */
    private static IPatternDetails findOriginal(Map<IPatternDetails, BigInteger> exact, IPatternDetails original) {
        if (exact.containsKey(original)) return original;
        if (OmniNativeSmartDoubling.isExternallyManaged(original)) return null;
        AEItemKey definition = original.getDefinition();
        if (definition == null) return null;
        IPatternDetails found = null;
        for (IPatternDetails pattern : exact.keySet()) {
            if (readScale(pattern) != null || OmniNativeSmartDoubling.isExternallyManaged(pattern)) continue;
            if (definition.equals(pattern.getDefinition())) {
                if (found != null) {
                    return null;
                }
                found = pattern;
            }
        }
        return found;
    }

    /**
     * Follows original links from a scaled pattern, multiplying multipliers until a pattern in the
     * exact map is reached; e.g. A = B x2 and B = C x3 with C in the map yields C x6. The identity
     * visited set stops cycles, and an unscaled start, a null original or a non-positive
     * multiplier yield null.
     */
    private static Scale resolve(IPatternDetails pattern, Map<IPatternDetails, BigInteger> exact) {
        IdentityHashMap<IPatternDetails, Boolean> visited = new IdentityHashMap<>();
        IPatternDetails current = pattern;
        BigInteger multiplier = BigInteger.ONE;
        while (current != null && visited.put(current, Boolean.TRUE) == null) {
            Scale scale = readScale(current);
            if (scale == null) {
                if (current == pattern) return null;
                IPatternDetails original = findOriginal(exact, current);
                return original == null ? null : new Scale(original, multiplier);
            }
            if (scale.original() == null || scale.multiplier().signum() <= 0) {
                return null;
            }
            multiplier = multiplier.multiply(scale.multiplier());
            current = scale.original();
            if (exact.containsKey(current)) return new Scale(current, multiplier);
        }
        return null;
    }

    /**
     * Native scaling is checked first; a pattern seen as native-scaled without a readable scale
     * throws so reconcile abandons the correction, and otherwise the Aelis API's applied scale is
     * used if present.
     */
    private static Scale readScale(IPatternDetails pattern) {
        OmniNativeSmartDoubling.Scale nativeScale = OmniNativeSmartDoubling.resolveScale(pattern);
        if (nativeScale != null) {
            return new Scale(nativeScale.original(), BigInteger.valueOf(nativeScale.multiplier()));
        }
        if (OmniNativeSmartDoubling.isNativeScaledPattern(pattern)) {
            throw new IllegalStateException("Unreadable native scaled crafting task");
        }
        return AelisSmartDoublingApi.readAppliedScale(pattern)
                .map(scale -> new Scale(scale.original(), BigInteger.valueOf(scale.multiplier())))
                .orElse(null);
    }
}
