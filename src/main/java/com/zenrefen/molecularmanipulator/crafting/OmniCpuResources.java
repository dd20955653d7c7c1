/*
 * Sizes the resources of a crafting CPU: how many co-processors a parallelism value gives, whether
 * a CPU may take a new job, and how many bytes a stored amount needs. StorageBudget shares one
 * byte capacity between lanes, keyed by identity. Each lane may hold at most one pending
 * Reservation at a time, and that reservation counts against every other lane until it is closed.
 */
package com.zenrefen.molecularmanipulator.crafting;

import com.zenrefen.molecularmanipulator.starcomputation.StarComputationBenefits;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Map;

public final class OmniCpuResources {
    private OmniCpuResources() {
    }

    public static int coProcessors(long parallelism) {
        // One unit of parallelism is the CPU itself, so 1 gives 0 and 5 gives 4, clamped to the
        // range 0 to Integer.MAX_VALUE - 1.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE - 1, parallelism - 1));
    }

    public static boolean acceptsNewJob(StarComputationBenefits benefits, boolean primary) {
        return primary || benefits.virtualCpu();
    }

    public static BigInteger itemBytes(BigInteger amount, long amountPerByte) {
        if (amount.signum() <= 0) {
            return BigInteger.ZERO;
        }

        var unit = BigInteger.valueOf(Math.max(1L, amountPerByte));
        // Rounds up to whole bytes and then adds a fixed 8. With amount 100 and 8 per byte, (100 +
        // 7) / 8 = 13, plus 8 gives 21. A non-positive amountPerByte is treated as 1.
        return amount.add(unit).subtract(BigInteger.ONE).divide(unit).add(BigInteger.valueOf(8L));
    }

    public static final class StorageBudget<L> {
        private final Map<L, Reservation> pending = new IdentityHashMap<>();

        public synchronized long available(long capacity, Map<L, BigInteger> occupied, L lane) {
            // Long.MAX_VALUE capacity means unlimited.
            if (capacity == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }

            // The result never exceeds capacity, so longValueExact does not throw.
            return BigInteger.valueOf(Math.max(0L, capacity)).subtract(used(occupied, lane))
                    .max(BigInteger.ZERO).longValueExact();
        }

        public synchronized Reservation reserve(long capacity, Map<L, BigInteger> occupied, L lane,
                BigInteger requested) {
            if (requested == null || requested.signum() < 0 || this.pending.containsKey(lane)) {
                return null;
            }

            // The allocation covers what the lane already occupies plus the new request. With
            // capacity 100, another lane occupying 30, this lane occupying 20 and a request of 40,
            // the allocation is 60 and the check is 30 + 60 = 90, which fits.
            var allocation = requested.add(occupied.getOrDefault(lane, BigInteger.ZERO).max(BigInteger.ZERO));
            if (capacity != Long.MAX_VALUE
                    && used(occupied, lane).add(allocation).compareTo(BigInteger.valueOf(Math.max(0L, capacity))) > 0) {
                return null;
            }

            var reservation = new Reservation(lane, allocation);
            this.pending.put(lane, reservation);
            return reservation;
        }

        /**
         * A lane's occupied bytes and its pending reservation are merged by taking the larger
         * value, so one lane is never counted twice. The excluded lane is left out because its own
         * usage is already part of the allocation.
         */
        private BigInteger used(Map<L, BigInteger> occupied, L excluded) {
            var amounts = new IdentityHashMap<L, BigInteger>(occupied);
            this.pending.forEach((lane, reservation) -> amounts.merge(lane, reservation.bytes, BigInteger::max));

            var total = BigInteger.ZERO;
            for (var amount : amounts.entrySet()) {
                if (amount.getKey() != excluded) {
                    total = total.add(amount.getValue().max(BigInteger.ZERO));
                }
            }
            return total;
        }

        public final class Reservation implements AutoCloseable {
            private final L lane;
            private final BigInteger bytes;

            private Reservation(L lane, BigInteger bytes) {
                this.lane = lane;
                this.bytes = bytes;
            }

            public BigInteger bytes() {
                return this.bytes;
            }

            @Override
            public void close() {
                synchronized (StorageBudget.this) {
                    // remove(key, value) keeps a newer reservation for the same lane if this one
                    // was already replaced.
                    StorageBudget.this.pending.remove(this.lane, this);
                }
            }
        }

    }
}
