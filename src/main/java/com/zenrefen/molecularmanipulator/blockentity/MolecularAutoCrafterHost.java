/*
 * Lets the auto crafter send its outputs to either the grid or the adjacent blocks through one
 * pair of insert and extract calls.
 */
package com.zenrefen.molecularmanipulator.blockentity;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

/** A Molecular Auto Crafter, which delivers its crafts to an output destination. */
public interface MolecularAutoCrafterHost {
    /** Where crafted outputs go: the grid's storage or the adjacent blocks. */
    interface OutputDestination {
        long insert(AEKey key, long amount, Actionable mode);

        long extract(AEKey key, long amount);
    }
}
