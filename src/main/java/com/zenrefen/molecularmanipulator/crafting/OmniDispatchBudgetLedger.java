/*
 * Splits each tick's dispatch budget among the active CPU lanes in a rotating order. In capacity
 * mode, which needs benefit level 7 or more, a work count clamped to 8 to 64 is divided among up
 * to one lane per 12 units. Otherwise cpuParallel, minus the copies accepted over the last four
 * ticks, is divided as native copies. Per tick, beginTick comes first, then registerServerLanes
 * and the shared ServerBudget's selectPriority, then claim, which gives each lane one Allowance.
 * Closing an allowance hands its unused share to the next lane that claims in the same tick.
 */
package com.zenrefen.molecularmanipulator.crafting;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniDispatchAllowance;
import com.zenrefen.molecularmanipulator.starcomputation.StarComputationBenefits;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

public final class OmniDispatchBudgetLedger<L> {
    private static final int MIN_WORK_PER_CONTROLLER = 8;
    private static final int MAX_WORK_PER_CONTROLLER = 64;
    private static final int WORK_PER_TRANSACTION = 12;
    /**
     * historyIndex masks with NATIVE_TICKS - 1, so this value must stay a power of two.
     */
    private static final int NATIVE_TICKS = 4;

    /**
     * Ring buffer of copies accepted per tick, indexed by tick modulo 4, which limits native
     * dispatch over a sliding four-tick window.
     */
    private final long[] acceptedHistory = new long[NATIVE_TICKS];
    /**
     * Lanes at the front of the rotation receive the remainder units and the grants when the
     * budget is short.
     */
    private final ArrayDeque<L> rotation = new ArrayDeque<>();
    private final Map<L, Lane> lanes = new IdentityHashMap<>();
    private boolean initialized;
    private long tick;
    private boolean capacityMode;
    /**
     * Shares left over by allowances already closed this tick; the next successful claim takes
     * them all.
     */
    private long returnedNativeCopies;
    private int returnedWork;

    public boolean needsTick(long tick) {
        return !initialized || tick > this.tick;
    }

    public boolean capacityMode() {
        return capacityMode;
    }

    public void beginTick(long tick, StarComputationBenefits benefits, boolean dispatchAllowed, long maxWork,
            List<L> activeLanes) {
        if (!needsTick(tick)) {
            return;
        }

        // Only the slots of ticks that were skipped are cleared. Going from tick 10 to tick 12
        // clears the slots for ticks 11 and 12 (indices 3 and 0) and keeps the counts for ticks 9
        // and 10.
        var elapsed = tick - this.tick;
        if (!initialized || elapsed < 0 || elapsed >= NATIVE_TICKS) {
            Arrays.fill(acceptedHistory, 0L);
        } else {
            for (var age = 1; age <= elapsed; age++) {
                acceptedHistory[historyIndex(this.tick + age)] = 0L;
            }
        }

        initialized = true;
        this.tick = tick;
        capacityMode = benefits.level() >= 7;
        returnedNativeCopies = 0L;
        returnedWork = 0;

        // New lanes join at the back of the rotation, and every active lane has its per-tick share
        // and its claimed flag reset.
        for (var lane : activeLanes) {
            var existing = lanes.get(lane);
            if (existing == null) {
                existing = new Lane();
                lanes.put(lane, existing);
                rotation.addLast(lane);
            }

            existing.activeTick = tick;
            existing.claimed = false;
            existing.nativeCopies = 0L;
            existing.work = 0;
        }

        // Lanes missing from activeLanes this tick are dropped from both the rotation and the map.
        rotation.removeIf(lane -> {
            if (lanes.get(lane).activeTick == tick) {
                return false;
            }
            lanes.remove(lane);
            return true;
        });

        if (!dispatchAllowed || rotation.isEmpty()) {
            return;
        }

        var controllers = rotation.size();
        var selectedLanes = 1;

        if (capacityMode) {
            // With maxWork 40 and 5 lanes, the work is 40 and the recipients are min(5, 40 / 12 =
            // 3) = 3. Base 13 with remainder 1 gives 14, 13 and 13 to the first three lanes.
            var work = Math.clamp(maxWork, MIN_WORK_PER_CONTROLLER, MAX_WORK_PER_CONTROLLER);
            var recipients = Math.min(controllers, Math.max(1, work / WORK_PER_TRANSACTION));
            var base = work / recipients;
            var remainder = work % recipients;

            var index = 0;
            for (var lane : rotation) {
                lanes.get(lane).work = base + (index < remainder ? 1 : 0);
                if (++index == recipients) {
                    break;
                }
            }

            // When only some lanes receive work, the rotation advances past all of them so the
            // others lead next tick; otherwise it advances by one.
            if (recipients < controllers) {
                selectedLanes = recipients;
            }
        } else {
            var available = benefits.cpuParallel();
            for (var accepted : acceptedHistory) {
                // Subtracting through min keeps available from going below zero. With cpuParallel
                // 10 and a history of [3, 2, 0, 0], 5 remain; split over 2 lanes, that gives 3 and
                // 2.
                available -= Math.min(available, accepted);
            }
            if (available == 0L) {
                return;
            }

            var base = available / controllers;
            var remainder = available % controllers;
            var index = 0;
            for (var lane : rotation) {
                lanes.get(lane).nativeCopies = base + (index++ < remainder ? 1 : 0);
            }

            // When there are fewer copies than lanes, only the first available lanes get one each,
            // and the rotation advances by that many.
            if (available < controllers) {
                selectedLanes = (int) available;
            }
        }

        for (var index = 0; index < selectedLanes; index++) {
            rotation.addLast(rotation.removeFirst());
        }
    }

    public void registerServerLanes(long tick, ServerBudget serverBudget) {
        // Lanes are registered with the server budget only for the current tick and only in
        // capacity mode.
        if (!initialized || this.tick != tick || !capacityMode) {
            return;
        }

        for (var lane : rotation) {
            serverBudget.register(lanes.get(lane));
        }
    }

    public OmniDispatchAllowance claim(L lane, long tick, ServerBudget serverBudget) {
        var cpuLane = lanes.get(lane);
        // A lane can claim only once per tick, and only after beginTick has run for that tick.
        if (!initialized || this.tick != tick || cpuLane == null || cpuLane.claimed) {
            return noAllowance();
        }
        cpuLane.claimed = true;

        var nativeCopies = cpuLane.nativeCopies + returnedNativeCopies;
        var work = cpuLane.work + returnedWork;
        // Capacity mode needs work and a server budget to draw on; native mode needs copies. A
        // refused claim leaves the returned leftovers for later claimers.
        if (capacityMode ? work == 0 || serverBudget == null : nativeCopies == 0L) {
            return noAllowance();
        }

        returnedNativeCopies = 0L;
        returnedWork = 0;
        return new Allowance(tick, cpuLane, serverBudget, nativeCopies, work);
    }

    public OmniDispatchAllowance noAllowance() {
        return capacityMode ? EmptyAllowance.CAPACITY : EmptyAllowance.NATIVE;
    }

    private static int historyIndex(long tick) {
        return (int) (tick & (NATIVE_TICKS - 1L));
    }

    private static final class Lane {
        private long activeTick;
        private long nativeCopies;
        private int work;
        private boolean claimed;
    }

    /**
     * The mode is captured at creation, and the allowance stops granting anything once the ledger
     * moves to another tick.
     */
    private final class Allowance implements OmniDispatchAllowance {
        private final long claimedTick;
        private final Lane lane;
        private final ServerBudget server;
        private final boolean capacity = capacityMode;
        private long nativeCopies;
        private int work;
        private boolean closed;

        private Allowance(long claimedTick, Lane lane, ServerBudget server, long nativeCopies, int work) {
            this.claimedTick = claimedTick;
            this.lane = lane;
            this.server = server;
            this.nativeCopies = nativeCopies;
            this.work = work;
        }

        private boolean open() {
            return !closed && claimedTick == tick;
        }

        @Override
        public boolean capacityMode() {
            return capacity;
        }

        @Override
        public long remainingCopies() {
            if (!open()) {
                return 0L;
            }
            return capacity ? Long.MAX_VALUE : nativeCopies;
        }

        @Override
        public boolean tryWork() {
            // The server budget is asked before the lane's own count is decremented, so a refused
            // attempt does not spend lane work. The final decrement always succeeds, because work
            // was just checked to be non-zero.
            return open()
                    && capacity
                    && work != 0
                    && server.tryWork(claimedTick, lane)
                    && work-- != 0;
        }

        @Override
        public boolean trySingle() {
            // Single pushes draw only on the server's per-tick single limit, not on lane work.
            return open() && capacity && server.trySingle(claimedTick, lane);
        }

        @Override
        public void recordAccepted(BigInteger copies) {
            if (!open() || copies.signum() == 0) {
                return;
            }

            // In capacity mode, counts beyond the long range are recorded as Long.MAX_VALUE. In
            // native mode, a count above the remaining copies is rejected, and a negative count is
            // rejected in both modes.
            var clamped = copies.bitLength() > 63;
            var amount = clamped ? Long.MAX_VALUE : copies.longValue();
            if (copies.signum() < 0 || (!capacity && (clamped || amount > nativeCopies))) {
                throw new IllegalArgumentException("Accepted copies exceed dispatch allowance");
            }

            if (!capacity) {
                nativeCopies -= amount;
            }

            var index = historyIndex(claimedTick);
            // The add saturates at Long.MAX_VALUE instead of overflowing.
            acceptedHistory[index] += Math.min(amount, Long.MAX_VALUE - acceptedHistory[index]);
        }

        @Override
        public void close() {
            // Unused work or copies go back to the ledger for later claimers this tick. In
            // capacity mode the server's priority for this lane is also released. A second close
            // does nothing.
            if (open()) {
                if (capacity) {
                    returnedWork += work;
                    server.close(claimedTick, lane);
                } else {
                    returnedNativeCopies += nativeCopies;
                }
            }
            closed = true;
        }
    }

    /**
     * Shared allowances that grant nothing, used for refused claims and in each mode.
     */
    private enum EmptyAllowance implements OmniDispatchAllowance {
        NATIVE,
        CAPACITY;

        @Override
        public boolean capacityMode() {
            return this == CAPACITY;
        }

        @Override
        public long remainingCopies() {
            return 0L;
        }

        @Override
        public boolean tryWork() {
            return false;
        }

        @Override
        public boolean trySingle() {
            return false;
        }

        @Override
        public void recordAccepted(BigInteger copies) {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Server-wide per-tick limits shared by the capacity-mode lanes: a time budget of at most 2 ms
     * and at most 16 single pushes. One priority lane gets a few guaranteed work units and first
     * use of one single.
     */
    public static final class ServerBudget {
        private static final long MAX_TIME_NANOS = 2_000_000L;
        private static final int MAX_SINGLE_PUSHES = 16;

        private final LongSupplier nanoTime;
        private final ArrayDeque<Lane> rotation = new ArrayDeque<>();
        private final Map<Lane, Boolean> registered = new IdentityHashMap<>();
        private boolean initialized;
        private long tick;
        private long timeNanos;
        private long startedAt;
        private int singlesRemaining;
        private Lane priority;
        private int priorityWork;
        private boolean prioritySingle;

        public ServerBudget() {
            this(System::nanoTime);
        }

        ServerBudget(LongSupplier nanoTime) {
            this.nanoTime = nanoTime;
        }

        public boolean needsTick(long tick) {
            return !initialized || tick > this.tick;
        }

        public boolean beginTick(long tick, int maxSingles, long maxTimeNanos) {
            if (!needsTick(tick)) {
                return false;
            }

            initialized = true;
            this.tick = tick;
            timeNanos = Math.clamp(maxTimeNanos, 0L, MAX_TIME_NANOS);
            singlesRemaining = Math.clamp(maxSingles, 0, MAX_SINGLE_PUSHES);
            startedAt = nanoTime.getAsLong();
            priority = null;
            priorityWork = 0;
            prioritySingle = false;
            // Every lane is marked unregistered; lanes registered again this tick are marked true,
            // and selectPriority drops the rest.
            registered.replaceAll((lane, active) -> false);
            return true;
        }

        private void register(Lane lane) {
            if (registered.put(lane, true) == null) {
                rotation.addLast(lane);
            }
        }

        /**
         * The first registered lane with work becomes the priority lane and moves to the back, so
         * another lane leads next tick. It gets up to 12 guaranteed work units and keeps one
         * single reserved if any singles remain.
         */
        public void selectPriority() {
            rotation.removeIf(lane -> {
                if (registered.get(lane)) {
                    return false;
                }
                registered.remove(lane);
                return true;
            });

            var iterator = rotation.iterator();
            while (iterator.hasNext()) {
                var lane = iterator.next();
                if (lane.work == 0) {
                    continue;
                }

                iterator.remove();
                rotation.addLast(lane);
                priority = lane;
                priorityWork = Math.min(WORK_PER_TRANSACTION, lane.work);
                prioritySingle = singlesRemaining > 0;
                return;
            }
        }

        private boolean tryWork(long tick, Lane lane) {
            if (!initialized || this.tick != tick) {
                return false;
            }

            if (lane == priority && priorityWork > 0) {
                priorityWork--;
                return true;
            }

            // Outside guaranteed priority work, work is allowed while the time spent since
            // beginTick is under the budget. The comparison is unsigned, so a negative difference
            // counts as exhausted.
            return Long.compareUnsigned(nanoTime.getAsLong() - startedAt, timeNanos) < 0;
        }

        private boolean trySingle(long tick, Lane lane) {
            if (!initialized || this.tick != tick) {
                return false;
            }

            // One single is held back for the priority lane until it uses one. With 1 single left
            // and the priority lane still holding its reservation, any other lane is refused
            // because 1 <= 1.
            var protectedSlots = prioritySingle && lane != priority ? 1 : 0;
            if (singlesRemaining <= protectedSlots) {
                return false;
            }

            singlesRemaining--;
            if (lane == priority) {
                prioritySingle = false;
            }
            return true;
        }

        private void close(long tick, Lane lane) {
            // When the priority lane closes, its guaranteed work and its reserved single are given
            // up, so other lanes may use that single.
            if (this.tick == tick && lane == priority) {
                priorityWork = 0;
                prioritySingle = false;
            }
        }
    }
}
