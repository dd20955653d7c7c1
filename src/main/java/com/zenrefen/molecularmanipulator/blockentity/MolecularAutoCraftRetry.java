/*
 * Schedules retry ticks with a delay that doubles from 5 up to a cap of 20 ticks; reset restores
 * the starting state.
 */
package com.zenrefen.molecularmanipulator.blockentity;

final class MolecularAutoCraftRetry {
    private long nextAttempt = Long.MIN_VALUE;
    private int delay = 5;

    boolean ready(long tick) {
        return tick >= nextAttempt;
    }

    void blocked(long tick) {
        nextAttempt = tick + delay;
        delay = Math.min(20, delay * 2);
    }

    void waiting(long tick, int phase) {
        if (nextAttempt == Long.MIN_VALUE) {
            // First wait: try again on the next tick.
            nextAttempt = tick + 1;
            return;
        }
        // Picks the next tick, 1 to delay ticks ahead, whose remainder mod delay matches phase.
        // Example: tick 100, delay 5 and phase 2 give tick 102.
        int untilPhase = 1 + Math.floorMod(phase - Math.floorMod(tick, delay) - 1, delay);
        nextAttempt = tick + untilPhase;
        delay = Math.min(20, delay * 2);
    }

    void reset() {
        nextAttempt = Long.MIN_VALUE;
        delay = 5;
    }

}
