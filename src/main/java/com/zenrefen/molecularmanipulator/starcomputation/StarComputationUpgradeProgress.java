/*
 * Keeps a persistent ledger for raising the certified ring level one step at a time. start picks
 * the level directly above the certified one. tick is then called repeatedly to pull energy
 * through a caller-supplied extractor until the full cost is paid, and completion promotes the
 * target to the certified level. pause keeps the target and the paid energy for a later resume.
 * save and load round-trip through NBT: load bounds the stored values and, when no upgrade data
 * exists, sets a migration flag that blocks start and tick until migrateVerified runs.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Persistent upgrade ledger. Energy is paid toward the next ring level, which
 * becomes the certified level once the full amount is paid.
 */
public final class StarComputationUpgradeProgress {
    public static final String TAG = "star_orrery_upgrade";

    /**
     * Starts at 3, the same floor that load and migrateVerified use; higher levels are reached
     * only through completed upgrades.
     */
    private int certified = 3;
    /**
     * Zero means no upgrade is in progress or paused; otherwise it is always exactly certified + 1
     * after start or load.
     */
    private int target;
    private double paid;
    private boolean running;
    private boolean migrationPending;
    /**
     * Only reflects the most recent tick; every path through tick, start, pause, resetRate and
     * load resets it first.
     */
    private double rate;

    public enum Result {
        PAUSED,
        BLOCKED,
        RUNNING,
        NO_POWER,
        COMPLETE
    }

    public int certifiedLevel() {
        return certified;
    }

    public int targetLevel() {
        return target;
    }

    public double paidEnergy() {
        return paid;
    }

    public boolean running() {
        return running;
    }

    public boolean migrationPending() {
        return migrationPending;
    }

    public double actualRate() {
        return rate;
    }

    /**
     * Example: 12 physical rings with certified level 5 gives min(9, 5) = 5, while 4 rings with
     * certified level 5 gives 4.
     */
    public int effectiveLevel(int physicalRings) {
        return Math.min(Math.clamp(physicalRings, 0, 9), certified);
    }

    public boolean start(int level) {
        // A non-zero target must equal the requested level, so a paused upgrade resumes with its
        // paid energy; with certified level 5, only 6 is accepted.
        if (migrationPending || running || level < 4 || level > 9
                || level != certified + 1 || target != 0 && target != level) return false;
        target = level;
        running = true;
        rate = 0.0;
        return true;
    }

    /**
     * Stops paying; the target and the energy paid so far are kept for a
     * later resume.
     */
    public boolean pause() {
        if (!running) return false;
        running = false;
        rate = 0.0;
        return true;
    }

    /**
     * Certifies the physically present rings (at least 3) once after a save
     * without upgrade data was loaded.
     */
    public boolean migrateVerified(int physicalRings) {
        if (!migrationPending) return false;
        certified = Math.max(3, Math.clamp(physicalRings, 0, 9));
        migrationPending = false;
        return true;
    }

    public void resetRate() {
        rate = 0.0;
    }

    /**
     * energy is the upgrade's total cost and limit is the per-tick cap; eligible is checked both
     * before and after extraction.
     */
    public Result tick(double energy, double limit, BooleanSupplier eligible, DoubleUnaryOperator extract) {
        rate = 0.0;
        if (!running) return Result.PAUSED;
        if (!Double.isFinite(energy) || energy < 0
                || !Double.isFinite(limit) || limit <= 0
                || migrationPending || target != certified + 1
                || !eligible.getAsBoolean()) { // Blocked ticks do not drain.
            return Result.BLOCKED;
        }

        // Example: energy 1000, paid 950 and limit 100 give a demand of 50; once paid reaches
        // energy, the demand is 0 and nothing is extracted.
        double demand = Math.min(limit, Math.max(0, energy - paid));
        if (demand > 0) {
            double taken = extract.applyAsDouble(demand);
            if (Double.isFinite(taken) && taken > 0) {
                // Capping at demand stops an extractor that reports more than requested from
                // pushing paid past the cost; non-finite or non-positive results are ignored.
                rate = Math.min(demand, taken);
                paid += rate;
            }
        }

        // Re-check eligibility after extraction before completing.
        if (paid >= energy && eligible.getAsBoolean()) {
            // With an energy cost of 0, the demand is 0 and the first eligible tick completes at
            // once.
            certified = target;
            target = 0;
            paid = 0;
            running = false;
            return Result.COMPLETE;
        }
        // NO_POWER means the extractor returned nothing usable this tick.
        return rate > 0 ? Result.RUNNING : Result.NO_POWER;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        tag.putInt("certified_level", certified);
        tag.putInt("target_level", target);
        tag.putDouble("paid_ae", paid);
        tag.putBoolean("running", running);
        tag.putBoolean("migration_pending", migrationPending);
        return tag;
    }

    /**
     * Without upgrade data the ledger resets to level 3 and waits for
     * {@link #migrateVerified(int)}; saved values are bounded on load.
     */
    public void load(CompoundTag root) {
        rate = 0.0;
        if (!root.contains(TAG, Tag.TAG_COMPOUND)) {
            certified = 3;
            target = 0;
            paid = 0;
            running = false;
            migrationPending = true;
            return;
        }

        CompoundTag tag = root.getCompound(TAG);
        // Out-of-range levels are clamped, so a stored 12 loads as 9 and a stored 0 loads as 3.
        certified = Math.clamp(tag.getInt("certified_level"), 3, 9);
        int savedTarget = tag.getInt("target_level");
        // A stored target that is not exactly one above the certified level is dropped, together
        // with its paid energy.
        target = savedTarget < 4 || savedTarget > 9 || savedTarget != certified + 1
                ? 0 : savedTarget;
        double savedPaid = tag.getDouble("paid_ae");
        paid = target == 0 || !Double.isFinite(savedPaid) ? 0 : Math.max(0, savedPaid);
        migrationPending = tag.getBoolean("migration_pending");
        // Running is restored only with a valid target and no pending migration.
        running = target != 0 && !migrationPending && tag.getBoolean("running");
    }
}
