/*
 * Holds only the per-sample values of a singularity structure's effect clock, as an immutable
 * record; the outer class cannot be instantiated.
 */
package com.zenrefen.molecularmanipulator.client.render;

/** Visual state of a singularity structure's effects. */
public final class SingularityStructureEffects {
    private SingularityStructureEffects() {
    }

    /**
     * One sample of the effect clock: the wrapped visual clock, the structure's age (clamped to
     * 0..160) and the eased power.
     */
    public record Frame(float clock, float age, float power) {
    }
}
