/*
 * Lets a crafting CPU complete a MEGA Cells decompression pattern by inserting the pattern's
 * output straight into the job. prepare returns null unless the version check passes, the provider
 * and pattern are exactly the decompression classes, and the request's per-unit outputs equal the
 * primary output. The returned admission accepts only whole submissions; each submit rechecks the
 * pattern before inserting.
 */
package com.zenrefen.molecularmanipulator.integration.megacells;

import appeng.api.config.Actionable;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchHost;

import gripe._90.megacells.misc.DecompressionPattern;
import gripe._90.megacells.misc.DecompressionService;

import java.math.BigInteger;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class MegaCellsDecompression {
    // Only enabled for the exact MEGA Cells version this integration targets.
    private static final boolean SUPPORTED = ModList.get() != null && ModList.get()
            .getModContainerById("megacells")
            .filter(mod -> mod.getModInfo().getVersion().toString().equals("4.11.0"))
            .isPresent();

    private MegaCellsDecompression() {}

    @Nullable
    public static OmniCapacityAdmission prepare(
            final OmniCapacityRequest request,
            final OmniCpuDispatchHost cpu) {
        // Exact class comparison, so subclasses of either class are rejected too.
        if (!SUPPORTED
                || request.provider().getClass() != DecompressionService.class
                || request.pattern().getClass() != DecompressionPattern.class) {
            return null;
        }

        var pattern = request.pattern();
        var output = pattern.getPrimaryOutput();
        // Exactly one unit output, matching the primary output in both key and amount; e.g. a
        // primary output of 9 needs unitOutputs to map that key to 9.
        if (request.unitOutputs().size() != 1
                || request.unitOutputs().get(output.what()) != output.amount()) {
            return null;
        }
        return new OmniCapacityAdmission() {
            @Override
            public BigInteger maximumCrafts() {
                return request.maximumCrafts();
            }

            @Override
            public boolean acceptsPartial() {
                return false;
            }

            @Override
            public BigInteger submit(final BigInteger crafts) {
                // The provider may have stopped offering the pattern since prepare, so nothing is
                // inserted and zero crafts are reported.
                if (!request.provider().getAvailablePatterns().contains(pattern)) {
                    return BigInteger.ZERO;
                }
                // Example: output amount 9 and crafts 4 insert 36.
                var amount = BigInteger.valueOf(output.amount()).multiply(crafts);
                var accepted = cpu.omniDispatch$insertExact(
                        request.jobId(),
                        output.what(),
                        amount,
                        Actionable.MODULATE);
                if (accepted.signum() == 0) {
                    return BigInteger.ZERO;
                }
                // Partial transfers are refused (acceptsPartial is false), so anything between
                // zero and the full amount throws.
                if (!accepted.equals(amount)) {
                    throw new IllegalStateException("Partial decompression output transfer");
                }
                return crafts;
            }
        };
    }
}
