/*
 * Keeps a non-negative energy credit as a BigDecimal and pays per-copy costs from it, drawing only
 * the shortfall from an IEnergyService. maximum simulates how many copies the credit plus
 * available network power can cover. reserve extracts the missing energy, deducts the full cost
 * and returns a reservation whose refund returns that cost once, unless commit came first.
 * simulation wraps the service for a preparation phase that may only simulate, and write/read
 * persist the credit as a decimal string.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;

/**
 * Request-local payment for one native Omni/ECO batch. Stored credit is consumed first, and a refunded
 * reservation returns its cost to the credit.
 */
public final class EcoCpuDispatchEnergy {
    private BigDecimal credit = BigDecimal.ZERO;

    public BigDecimal credit() {
        return credit;
    }

    /**
     * Worked example: copyCost 2, requested 10, credit 5 gives missing 15; if the network can
     * supply all 15, (5+15)/2 = 10 copies, and if it supplies only 6, (5+6)/2 rounds down to 5. A
     * zero cost returns requested directly, since dividing by a zero unit would throw.
     */
    public BigInteger maximum(IEnergyService delegate, double copyCost, BigInteger requested) {
        if (!Double.isFinite(copyCost) || copyCost < 0 || requested.signum() <= 0) return BigInteger.ZERO;
        if (copyCost == 0) return requested;
        BigDecimal unit = new BigDecimal(copyCost);
        BigDecimal missing = unit.multiply(new BigDecimal(requested))
                .subtract(credit)
                .max(BigDecimal.ZERO);
        // The double probe must not undershoot the exact shortfall, so it is raised one ulp when
        // conversion lost precision; a shortfall beyond the double range stays capped at
        // Double.MAX_VALUE.
        double probe = Math.min(Double.MAX_VALUE, missing.doubleValue());
        if (new BigDecimal(probe).compareTo(missing) < 0 && probe < Double.MAX_VALUE) {
            probe = Math.nextUp(probe);
        }
        double power = probe == 0 ? 0
                : delegate.extractAEPower(probe, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        // Results that are non-finite, negative or larger than the probe throw, because the
        // division below assumes a finite amount no larger than what was asked.
        if (!Double.isFinite(power) || power < 0 || power > probe) {
            throw new IllegalStateException("Invalid energy simulation result");
        }
        // min(requested) caps the answer when credit alone already covers more than the request.
        return credit.add(new BigDecimal(power)).divideToIntegralValue(unit)
                .toBigInteger().min(requested).max(BigInteger.ZERO);
    }

    public ECOFastPathFacade.Reservation reserve(
            IEnergyService delegate, double copyCost, BigInteger copies) {
        // Invalid cost or non-positive copies yield null; a zero cost with positive copies still
        // succeeds and deducts nothing.
        if (!Double.isFinite(copyCost) || copyCost < 0 || copies.signum() <= 0) return null;
        BigDecimal cost = new BigDecimal(copyCost).multiply(new BigDecimal(copies));
        BigDecimal missing = cost.subtract(credit);
        if (missing.signum() > 0) {
            double request = missing.doubleValue();
            if (!Double.isFinite(request)) return null;
            // Rounded up as in maximum so the debit covers the exact BigDecimal shortfall.
            if (new BigDecimal(request).compareTo(missing) < 0) request = Math.nextUp(request);
            if (!Double.isFinite(request)) return null;
            double extracted = delegate.extractAEPower(
                    request, Actionable.MODULATE, PowerMultiplier.CONFIG);
            if (!Double.isFinite(extracted) || extracted < 0 || extracted > request) {
                throw new IllegalStateException("Invalid energy debit result");
            }
            credit = credit.add(new BigDecimal(extracted));
            // Energy already extracted stays in credit even when this reservation fails, so a
            // later reserve needs that much less from the network.
            if (credit.compareTo(cost) < 0) return null;
        }
        credit = credit.subtract(cost);
        // settled makes refund happen at most once and blocks it after commit; commit itself
        // changes nothing because the cost was already deducted above.
        return new ECOFastPathFacade.Reservation() {
            private boolean settled;

            @Override
            public void commit() {
                settled = true;
            }

            @Override
            public void refund() {
                if (!settled) {
                    settled = true;
                    credit = credit.add(cost);
                }
            }
        };
    }

    /** Non-mutating energy view used only while providers prepare pushes or select destinations. */
    public IEnergyService simulation(IEnergyService delegate) {
        return new IEnergyService() {
            @Override
            public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
                // Any non-simulated extraction throws, so code holding this view cannot spend
                // energy.
                if (mode != Actionable.SIMULATE) {
                    throw new IllegalStateException("Preparation mutated energy");
                }
                // Credit is rounded down to a double so the wrapper never reports more local
                // energy than it holds; the remainder is simulated against the delegate and the
                // total is capped at the request.
                double stored = credit.doubleValue();
                if (Double.isFinite(stored) && new BigDecimal(stored).compareTo(credit) > 0) {
                    stored = Math.nextDown(stored);
                }
                double local = Math.min(amount, stored);
                double outside = amount - local;
                return Math.min(amount, local + delegate.extractAEPower(
                        Math.max(0, outside), mode, multiplier));
            }

            @Override
            public double getIdlePowerUsage() {
                return delegate.getIdlePowerUsage();
            }

            @Override
            public double getChannelPowerUsage() {
                return delegate.getChannelPowerUsage();
            }

            @Override
            public double getAvgPowerUsage() {
                return delegate.getAvgPowerUsage();
            }

            @Override
            public double getAvgPowerInjection() {
                return delegate.getAvgPowerInjection();
            }

            @Override
            public boolean isNetworkPowered() {
                return delegate.isNetworkPowered();
            }

            // Injection is refused outright rather than passed to the delegate.
            @Override
            public double injectPower(double amount, Actionable mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public double getStoredPower() {
                return delegate.getStoredPower();
            }

            @Override
            public double getMaxStoredPower() {
                return delegate.getMaxStoredPower();
            }

            @Override
            public double getEnergyDemand(double maximumValue) {
                return delegate.getEnergyDemand(maximumValue);
            }
        };
    }

    public void write(CompoundTag tag) {
        tag.putString("credit", credit.toString());
    }

    public void read(CompoundTag tag) {
        // A missing key means zero credit; a malformed string throws from the BigDecimal
        // constructor and a negative value is rejected, leaving the current credit unchanged in
        // both cases.
        BigDecimal loaded = tag.contains("credit") ? new BigDecimal(tag.getString("credit")) : BigDecimal.ZERO;
        if (loaded.signum() < 0) throw new IllegalArgumentException("Negative energy credit");
        credit = loaded;
    }
}
