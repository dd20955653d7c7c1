// Stand-in for NeoECOAE's PlannerAmount: an amount of the planner, not bound to a long.
package cn.dancingsnow.neoecoae.grid.crafting.amount;

import java.math.BigInteger;

public record PlannerAmount(BigInteger value) implements Comparable<PlannerAmount> {
    public static PlannerAmount of(long value) {
        return new PlannerAmount(BigInteger.valueOf(value));
    }

    public static PlannerAmount of(BigInteger value) {
        return new PlannerAmount(value);
    }

    public BigInteger toBigInteger() {
        return value;
    }

    public long longValueExact() {
        return value.longValueExact();
    }

    public int signum() {
        return value.signum();
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    public PlannerAmount divide(PlannerAmount divisor) {
        return new PlannerAmount(value.divide(divisor.value));
    }

    public PlannerAmount remainder(PlannerAmount divisor) {
        return new PlannerAmount(value.remainder(divisor.value));
    }

    @Override
    public int compareTo(PlannerAmount other) {
        return value.compareTo(other.value);
    }
}
