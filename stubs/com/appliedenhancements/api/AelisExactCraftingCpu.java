// Stand-in for Applied Enhancements' AelisExactCraftingCpu: a crafting CPU that tracks its job's output beyond a long.
package com.appliedenhancements.api;

import java.math.BigInteger;

import org.jetbrains.annotations.Nullable;

public interface AelisExactCraftingCpu {
    /** The output still owed by the running exact job; null when no exact job runs. */
    @Nullable
    BigInteger aelis$getRemainingOutput();
}
