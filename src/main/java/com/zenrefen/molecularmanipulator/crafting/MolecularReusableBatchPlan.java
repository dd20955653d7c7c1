package com.zenrefen.molecularmanipulator.crafting;

/** The crafts a reusable molecular batch was planned for. */
public final class MolecularReusableBatchPlan {
    private final long crafts;

    public MolecularReusableBatchPlan(long crafts) {
        this.crafts = crafts;
    }

    public long crafts() {
        return crafts;
    }
}
