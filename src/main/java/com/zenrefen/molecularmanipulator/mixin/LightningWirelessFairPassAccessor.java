/*
 * Gives mixins a call into the private raiseAllowance method of DispatchFairnessScheduler.Pass,
 * which is reached by casting the pass object to this interface.
 */
package com.zenrefen.molecularmanipulator.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.logic.provider.DispatchFairnessScheduler$Pass", remap = false)
public interface LightningWirelessFairPassAccessor {

    /** Invokes the pass's {@code raiseAllowance} for the given key. */
    @Invoker("raiseAllowance")
    long molecularmanipulator$raiseAllowance(Object key, long current);
}
