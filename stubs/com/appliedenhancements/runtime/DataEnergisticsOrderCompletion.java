// Stand-in for Applied Enhancements' DataEnergisticsOrderCompletion: whether an order's output is virtual (a Data Energistics order).
package com.appliedenhancements.runtime;

import appeng.api.stacks.GenericStack;

public final class DataEnergisticsOrderCompletion {
    private DataEnergisticsOrderCompletion() {
    }

    /** Virtual orders come from Data Energistics, which is absent here. */
    public static boolean isVirtualOrder(GenericStack finalOutput) {
        return false;
    }
}
