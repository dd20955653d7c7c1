/*
 * Single-use admission for a Thunderbolt batch with a maximum fixed at construction. submit can
 * run only once: it checks the amount, pushes it through the subclass, checks the returned
 * remainder, reports accepted crafts through onAccepted and returns the accepted count.
 */
package com.zenrefen.molecularmanipulator.integration.thunderbolt;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;

import java.math.BigInteger;

abstract class ThunderboltBatchAdmission implements OmniCapacityAdmission {
    private final BigInteger maximum;
    private boolean closed;

    ThunderboltBatchAdmission(long maximum) {
        this.maximum = BigInteger.valueOf(maximum);
    }

    @Override
    public final BigInteger maximumCrafts() {
        return maximum;
    }

    @Override
    public final BigInteger submit(BigInteger crafts) {
        if (closed) {
            throw new IllegalStateException("Thunderbolt admission is closed");
        }
        // The admission is closed before validation, so even a rejected submit uses it up.
        closed = true;
        if (crafts.signum() <= 0 || crafts.compareTo(maximum) > 0) {
            throw new IllegalArgumentException("Submission exceeds Thunderbolt admission");
        }
        var requested = crafts.longValueExact();
        var remainder = push(requested);
        if (remainder < 0L || remainder > requested) {
            throw new IllegalStateException(
                    "Thunderbolt returned invalid remainder " + remainder + " for " + requested);
        }
        // Pushing 10 with a remainder of 4 reports and returns 6. A remainder of 10 returns zero
        // and skips onAccepted.
        var accepted = requested - remainder;
        if (accepted > 0L) {
            onAccepted(accepted);
        }
        return BigInteger.valueOf(accepted);
    }

    abstract long push(long crafts);

    void onAccepted(long crafts) {
    }

    @Override
    public final void close() {
        closed = true;
    }
}
