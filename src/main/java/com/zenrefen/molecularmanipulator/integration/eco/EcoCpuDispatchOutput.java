/*
 * Offers crafted output to the CPU running a given job through Omni dispatch and returns how much
 * it accepted. It returns null when an argument is missing or not positive, or when no cluster
 * matches. The first matching cluster decides: a paused ECO dispatch accepts zero, otherwise
 * insertExact's result is used.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.stacks.AEKey;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchHost;

import java.math.BigInteger;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class EcoCpuDispatchOutput {
    private EcoCpuDispatchOutput() {
    }

    @Nullable
    public static BigInteger insert(Iterable<ICraftingCPU> cpus, @Nullable UUID jobId,
                                    @Nullable AEKey key, @Nullable BigInteger amount, @Nullable Actionable mode) {
        if (jobId == null || key == null || amount == null || amount.signum() <= 0 || mode == null) {
            return null;
        }
        for (var cpu : cpus) {
            if (!(cpu instanceof CraftingCPUCluster cluster)
                    || !(cluster.craftingLogic instanceof OmniCpuDispatchHost host)
                    || !host.omniDispatch$enabled()
                    || !jobId.equals(host.omniDispatch$jobId())) {
                continue;
            }
            if (cluster.craftingLogic instanceof EcoCpuDispatchAccess access && access.ecoOmni$dispatchPaused()) {
                return BigInteger.ZERO;
            }
            var inserted = host.omniDispatch$insertExact(jobId, key, amount, mode);
            // A result below zero or above the offered amount throws instead of being clamped.
            if (inserted == null || inserted.signum() < 0 || inserted.compareTo(amount) > 0) {
                throw new IllegalStateException("Invalid Omni ECO output acceptance");
            }
            return inserted;
        }
        return null;
    }
}
