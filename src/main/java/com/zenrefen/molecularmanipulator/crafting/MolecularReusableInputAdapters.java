package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

public final class MolecularReusableInputAdapters {
    private MolecularReusableInputAdapters() {
    }

    /** A damageable item may come back from a craft a little more worn, the same tool each time. */
    public static boolean isDeterministicDamageCandidate(AEKey key) {
        return key instanceof AEItemKey item && item.toStack().isDamageableItem();
    }
}
