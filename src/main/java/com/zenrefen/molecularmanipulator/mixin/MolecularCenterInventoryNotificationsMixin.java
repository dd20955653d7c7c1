package com.zenrefen.molecularmanipulator.mixin;

import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterLogic;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * For Molecular Center hosts, AE2's {@code notifyingChanges} guard is released in a {@code finally} block, so an
 * exception thrown while notifying does not leave later change notifications suppressed. On such a failure the
 * host's upload index is invalidated before the exception propagates.
 */
@Mixin(value = AppEngInternalInventory.class, remap = false)
public abstract class MolecularCenterInventoryNotificationsMixin {

    @Shadow
    private boolean notifyingChanges;

    @Shadow
    public abstract InternalInventoryHost getHost();

    @WrapMethod(method = "onContentsChanged")
    private void molecularmanipulator$releaseArrayNotificationGuard(final int slot,
                                                                    final Operation<Void> original) {
        // When the guard is already set, or the host is not a MolecularCenterLogic, the original
        // runs unwrapped. This way the call never clears a guard it found set.
        if (notifyingChanges || !(getHost() instanceof MolecularCenterLogic host)) {
            original.call(slot);
            return;
        }

        try {
            original.call(slot);
        } catch (RuntimeException failure) {
            // The upload index is invalidated before rethrowing. The original exception propagates
            // unchanged.
            host.invalidateUploadIndex();
            throw failure;
        } finally {
            // Runs on every exit, including a normal return, so the guard is always false once
            // this wrapped call ends.
            notifyingChanges = false;
        }
    }
}
