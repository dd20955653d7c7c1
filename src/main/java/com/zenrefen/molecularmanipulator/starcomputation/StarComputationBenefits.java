/*
 * Turns an entropy total into a level from 0 to 9 and derives that level's capacities. entropy()
 * weights and caps three input counts, levelFor() matches the result against THRESHOLDS, and the
 * record's getters scale parallelism, storage, speed and information output by level, doubling
 * most of them when overclocked. Level 9 overclocked reports unbounded values.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

public record StarComputationBenefits(int level, boolean overclocked) {
    public static final StarComputationBenefits NONE = new StarComputationBenefits(0, false);
    private static final int[] THRESHOLDS = {0, 90, 270, 900, 1_800, 4_500, 9_000, 18_000, 45_000, 90_000};
    private static final int[] SPEEDS = {1, 2, 3, 4, 8, 12, 16, 32, 48, 64};

    public StarComputationBenefits {
        if (level < 0 || level > 9) throw new IllegalArgumentException("Entropy level must be 0..9");
        // Level 0 can never be overclocked
        overclocked = overclocked && level > 0;
    }

    public static int levelFor(long entropy) {
        int level = 0;
        while (level < 9 && entropy >= THRESHOLDS[level + 1]) level++;
        return level;
    }

    public static int threshold(int level) {
        return THRESHOLDS[Math.clamp(level, 0, 9)];
    }

    public static long entropy(long base, long quantum, long terminal) {
        // Each input counts up to 90; base is worth 10 each (cap 900), quantum 100 each
        // (running cap 9000) and terminal 1000 each (total cap 90000)
        long withBase = Math.min(900L, Math.min(Math.max(0L, base), 90L) * 10L);
        // Base 50 and quantum 5 give 500 and then 1000; terminal 0 leaves 1000, which is level 3.
        long withQuantum = Math.min(9_000L, withBase + Math.min(Math.max(0L, quantum), 90L) * 100L);
        return Math.min(90_000L, withQuantum + Math.min(Math.max(0L, terminal), 90L) * 1_000L);
    }

    public boolean infinite() {
        return level == 9 && overclocked;
    }

    public boolean virtualCpu() {
        return true;
    }

    private int multiplier() {
        return overclocked ? 2 : 1;
    }

    public long assemblerParallel() {
        if (infinite()) return Long.MAX_VALUE;
        if (level == 0) return 1;
        // Each level quadruples the value: level 3 gives 4096 << 4 = 65536, or 131072 when
        // overclocked.
        return (4_096L << (2 * (level - 1))) * multiplier();
    }

    public long cpuParallel() {
        if (infinite()) return Long.MAX_VALUE;
        if (level == 0) return 16;
        return (512L << (level - 1)) * multiplier();
    }

    public long storageBytes() {
        if (infinite()) return Long.MAX_VALUE;
        if (level == 0) return 1L << 20;
        return (1L << (30 + 2 * (level - 1))) * multiplier();
    }

    public int speedMultiplier() {
        return SPEEDS[level] * multiplier();
    }

    public long infoPerTick() {
        return overclocked ? 1L << level : 0L;
    }

    public int processingTicks(int baseTicks) {
        if (infinite()) return 1;
        long base = Math.max(1, baseTicks);
        long speed = speedMultiplier();
        // Rounds up: 100 base ticks at level 4 (speed 8) gives (100 + 7) / 8 = 13 ticks.
        return Math.max(1, (int) ((base + speed - 1L) / speed));
    }
}
