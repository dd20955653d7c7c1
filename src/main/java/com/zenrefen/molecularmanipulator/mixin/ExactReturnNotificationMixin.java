/*
 * Batches change notifications on CPUs whose exact-crafting remaining output is non-null. When the
 * config option is on, every postChange made during a real, positive, top-level insert is
 * collected and replayed once per key after the insert returns: the first key first, then the rest
 * in the order they first appeared. Any other call, and any nested or flushing call, goes straight
 * through.
 */
package com.zenrefen.molecularmanipulator.mixin;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.crafting.execution.CraftingCpuLogic;

import com.appliedenhancements.api.AelisExactCraftingCpu;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.LinkedHashSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = CraftingCpuLogic.class, remap = false, priority = 800)
public abstract class ExactReturnNotificationMixin {
    @Shadow
    private void postChange(AEKey what) {}

    /**
     * Holds only keys other than firstChanged, so repeats of any key collapse into one
     * notification.
     */
    @Unique private final LinkedHashSet<AEKey> omnisequence$otherChanged = new LinkedHashSet<>();
    @Unique private boolean omnisequence$returnScope;
    @Unique private boolean omnisequence$coalesce;
    @Unique private boolean omnisequence$flushing;
    @Unique private AEKey omnisequence$firstChanged;

    @WrapMethod(method = "insert")
    private long omnisequence$batchReturnNotifications(
        AEKey what, long amount, Actionable mode, Operation<Long> original
    ) {
        // Nested inserts, inserts made while flushing, simulations, non-positive amounts and CPUs
        // without exact remaining output all skip batching.
        if (omnisequence$returnScope || omnisequence$flushing || mode != Actionable.MODULATE
            || amount <= 0 || ((AelisExactCraftingCpu) this).aelis$getRemainingOutput() == null) {
            return original.call(what, amount, mode);
        }
        // The option is read once per outer insert and kept for the postChange wrapper to use.
        omnisequence$coalesce = ModConfig.OMNI_COALESCE_RETURN_NOTIFICATIONS.get();
        if (!omnisequence$coalesce) {
            return original.call(what, amount, mode);
        }
        omnisequence$returnScope = true;
        omnisequence$firstChanged = null;
        omnisequence$otherChanged.clear();
        try {
            return original.call(what, amount, mode);
        } finally {
            omnisequence$returnScope = false;
            // The flushing flag sends these postChange calls straight through, and keeps any
            // insert they trigger out of batching. The flush also runs if the insert throws.
            omnisequence$flushing = true;
            try {
                if (omnisequence$firstChanged != null) postChange(omnisequence$firstChanged);
                for (AEKey changed : omnisequence$otherChanged) postChange(changed);
            } finally {
                omnisequence$flushing = false;
                omnisequence$firstChanged = null;
                omnisequence$otherChanged.clear();
            }
        }
    }

    @WrapMethod(method = "postChange")
    private void omnisequence$coalesceChangedKey(AEKey what, Operation<Void> original) {
        if (!omnisequence$returnScope) {
            original.call(what);
            return;
        }
        if (omnisequence$coalesce) {
            if (omnisequence$firstChanged == null) omnisequence$firstChanged = what;
            else if (!omnisequence$firstChanged.equals(what)) omnisequence$otherChanged.add(what);
            return;
        }
        original.call(what);
    }
}
