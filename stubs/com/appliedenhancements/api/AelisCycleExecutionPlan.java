// Stand-in for Applied Enhancements' AelisCycleExecutionPlan: a cyclic plan's current phase and what each pattern gives per craft.
package com.appliedenhancements.api;

import java.util.Map;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

public interface AelisCycleExecutionPlan {
    @Nullable
    Phase phase();

    interface Phase {
        Map<AEItemKey, Map<AEKey, Long>> outputsPerPattern();
    }
}
