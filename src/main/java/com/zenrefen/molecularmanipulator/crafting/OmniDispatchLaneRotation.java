package com.zenrefen.molecularmanipulator.crafting;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Rotation among distinct lanes.
 *
 * <p>The state retains lanes by identity and is pruned to the supplied set.
 */
public final class OmniDispatchLaneRotation<L> {
    private final Map<L, Long> lastServed = new IdentityHashMap<>();
    private long serviceSequence;

    public L select(Collection<? extends L> activeLanes) {
        return select(activeLanes, ignored -> true);
    }

    /**
     * Selects the eligible lane served least recently. Ineligible lanes are
     * tracked but do not consume a rotation turn.
     */
    public L select(Collection<? extends L> activeLanes,
                    Predicate<? super L> eligible) {
        // With no active lanes, all history is dropped, so any lanes offered later start fresh.
        if (activeLanes == null || activeLanes.isEmpty()) {
            lastServed.clear();
            return null;
        }

        Set<L> active = Collections.newSetFromMap(new IdentityHashMap<>());
        active.addAll(activeLanes);
        lastServed.keySet().removeIf(lane -> !active.contains(lane));

        L selected = null;
        long selectedServedAt = 0L;
        for (L lane : activeLanes) {
            if (lane == null || !active.contains(lane)) continue;
            // Stamped before the eligibility test, so a skipped lane keeps its age. A new lane
            // gets the current sequence and ties with the last served lane; the earlier lane in
            // iteration order wins a tie.
            long servedAt = lastServed.computeIfAbsent(
                    lane, ignored -> serviceSequence);
            if (!eligible.test(lane)) continue;
            // The unsigned comparison keeps the order once the counter passes Long.MAX_VALUE.
            if (selected == null || Long.compareUnsigned(servedAt, selectedServedAt) < 0) {
                selected = lane;
                selectedServedAt = servedAt;
            }
        }

        if (selected == null) return null;
        serviceSequence++;
        lastServed.put(selected, serviceSequence);
        return selected;
    }

    public int trackedLanes() {
        return lastServed.size();
    }
}
