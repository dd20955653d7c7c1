/*
 * Keeps exact BigInteger crafting counts beside an AE2 job whose own counters are longs. create
 * sums pattern counts by definition. A batch step calls nextRemaining to check its crafts against
 * the task and commit to store the result, and recordBatch notes the last batch per output.
 * Produced output waits in uncredited until claimOutputWindow moves a long-sized share into the
 * waiting list, and wrap hides infinite inputs from the real inventory. write and read carry
 * tasks, infinite, uncredited, completed and the owed output across saves; lastBatches is not
 * saved.
 */
package com.zenrefen.molecularmanipulator.crafting;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;

import com.appliedenhancements.api.AelisCraftingBatch;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The exact, BigInteger side of a CPU job: crafts left per pattern definition, inputs treated as infinite, output
 * awaited beyond what the long waiting list holds, completed outputs and the job's output still owed. AE2's task
 * values and the job's remaining count only ever hold a long window of these counts.
 */
public final class OmniExactCraftingState {
    /**
     * The limit is Long.MAX_VALUE - 1 instead of Long.MAX_VALUE, so a window value always stays
     * below the long maximum; a count of 2^70 clamps to 9223372036854775806.
     */
    private static final BigInteger WINDOW = BigInteger.valueOf(Long.MAX_VALUE - 1L);

    /**
     * Keyed by pattern definition rather than by pattern object, so patterns with the same
     * definition share one count; insertion order is kept when the map is written.
     */
    private final Map<AEItemKey, BigInteger> tasks = new LinkedHashMap<>();
    private final Map<AEKey, BigInteger> infinite = new LinkedHashMap<>();
    /**
     * Output produced but not yet moved into AE2's waiting list because that long had no room.
     */
    private final Map<AEKey, BigInteger> uncredited = new LinkedHashMap<>();
    private final Map<AEKey, BigInteger> completed = new LinkedHashMap<>();
    private final Map<AEKey, AelisCraftingBatch> lastBatches = new LinkedHashMap<>();
    @Nullable
    private OutputProgress outputProgress;

    /** A scaled task's base pattern and how many base crafts one of its crafts makes. */
    public record TaskScale(IPatternDetails patternDetails, BigInteger multiplier) {
    }

    /** The job's output still owed, and the long window of it that AE2 counts down. */
    public static final class OutputProgress {
        private BigInteger remaining;

        private OutputProgress(BigInteger remaining) {
            // A negative owed amount is stored as zero.
            this.remaining = remaining.max(BigInteger.ZERO);
        }

        public BigInteger remaining() {
            return remaining;
        }

        public long window() {
            return OmniExactCraftingState.window(remaining);
        }

        /** Counts delivered output off what is owed and returns the new window. */
        public long delivered(long amount) {
            // A negative delivery counts as zero and the owed amount never drops below zero; owing
            // 5 and delivering 8 leaves 0 and a window of 0.
            remaining = remaining.subtract(BigInteger.valueOf(Math.max(0L, amount))).max(BigInteger.ZERO);
            return window();
        }
    }

    public static OmniExactCraftingState create(Map<IPatternDetails, BigInteger> counts, Map<AEKey, BigInteger> infiniteInputs) {
        var state = new OmniExactCraftingState();
        // Two pattern objects sharing a definition add their counts, so 3 and 4 become 7.
        counts.forEach((pattern, count) -> state.tasks.merge(pattern.getDefinition(), count, BigInteger::add));
        state.infinite.putAll(infiniteInputs);
        return state;
    }

    /** The long a task value or remaining count can hold of an exact count: one below Long.MAX_VALUE at most. */
    public static long window(BigInteger count) {
        // Negative counts read as 0, and after the clamp longValueExact cannot throw.
        return count.max(BigInteger.ZERO).min(WINDOW).longValueExact();
    }

    public Set<AEItemKey> taskDefinitions() {
        return Set.copyOf(tasks.keySet());
    }

    public BigInteger remaining(IPatternDetails pattern) {
        return tasks.getOrDefault(pattern.getDefinition(), BigInteger.ZERO);
    }

    public BigInteger nextRemaining(IPatternDetails pattern, BigInteger crafts) {
        // Checks without changing state, so the caller can still abandon the batch. With 10
        // remaining, 4 crafts gives 6, while 0, a negative count or 11 throws.
        var next = remaining(pattern).subtract(crafts);
        if (crafts.signum() <= 0 || next.signum() < 0) {
            throw new IllegalStateException("Exact crafts exceed the task's remaining count");
        }
        return next;
    }

    public void commit(IPatternDetails pattern, BigInteger next) {
        // A finished task is removed instead of kept at zero, so taskDefinitions lists only work
        // still left.
        if (next.signum() == 0) {
            tasks.remove(pattern.getDefinition());
        } else {
            tasks.put(pattern.getDefinition(), next);
        }
    }

    public void recordBatch(IPatternDetails pattern, BigInteger crafts, Map<AEKey, BigInteger> inputs) {
        // Keyed by primary output, so a later batch of any pattern with the same primary output
        // replaces the earlier entry; the inputs are copied, so later changes by the caller do not
        // reach the record.
        lastBatches.put(pattern.getPrimaryOutput().what(), new AelisCraftingBatch(crafts, Map.copyOf(inputs)));
    }

    public Map<AEKey, AelisCraftingBatch> lastBatches() {
        return Map.copyOf(lastBatches);
    }

    /**
     * Moves each scaled task's count onto its base pattern's definition, multiplied by its scale; a task already
     * counted under its base definition keeps its count.
     */
    public OmniExactCraftingState normalizeExactTasks(Map<IPatternDetails, TaskScale> bindings) {
        var normalized = new OmniExactCraftingState();
        // seen stops a definition reached through two bindings from being counted twice.
        var seen = new HashSet<AEItemKey>();
        bindings.forEach((pattern, scale) -> {
            var from = pattern.getDefinition();
            var count = tasks.getOrDefault(from, BigInteger.ZERO);
            if (!seen.add(from) || count.signum() == 0) {
                return;
            }
            var to = scale.patternDetails().getDefinition();
            // Example: 5 crafts of a scale-4 pattern become 20 base crafts, merged with any other
            // tasks on the same base. Definitions with no binding do not reach the new state, so
            // applying it drops them.
            normalized.tasks.merge(to, from.equals(to) ? count : count.multiply(scale.multiplier()), BigInteger::add);
        });
        return normalized;
    }

    public void applyNormalizedTasks(OmniExactCraftingState normalized) {
        // Replaces every task count at once; together with normalizeExactTasks, this swaps scaled
        // counts for base counts.
        tasks.clear();
        tasks.putAll(normalized.tasks);
    }

    /** Task counts are kept by pattern definition, so the live patterns need only cover them. */
    public OmniExactCraftingState rebind(Set<IPatternDetails> patterns, Level level) {
        var live = new HashSet<AEItemKey>();
        patterns.forEach(pattern -> live.add(pattern.getDefinition()));
        // Throws instead of dropping counts when a saved definition has no live pattern; an empty
        // task map always passes.
        if (!live.containsAll(tasks.keySet())) {
            throw new IllegalStateException("Saved exact tasks have no live pattern");
        }
        return this;
    }

    @Nullable
    public OutputProgress outputProgress() {
        return outputProgress;
    }

    public void setOutputRemaining(BigInteger remaining) {
        outputProgress = new OutputProgress(remaining);
    }

    public Set<AEKey> infiniteKeys() {
        return Set.copyOf(infinite.keySet());
    }

    public Map<AEKey, BigInteger> uncreditedOutputs() {
        return Map.copyOf(uncredited);
    }

    public BigInteger uncreditedOutput(AEKey key) {
        return uncredited.getOrDefault(key, BigInteger.ZERO);
    }

    public void queueOutput(AEKey key, BigInteger amount) {
        if (amount.signum() > 0) {
            uncredited.merge(key, amount, BigInteger::add);
        }
    }

    public void consumeOutputCredit(AEKey key, BigInteger amount) {
        // Consuming more than is queued throws and leaves the queue unchanged; reaching exactly
        // zero removes the key.
        var left = uncreditedOutput(key).subtract(amount);
        if (left.signum() < 0) {
            throw new IllegalStateException("Exact output credit over-consumed");
        }
        if (left.signum() == 0) {
            uncredited.remove(key);
        } else {
            uncredited.put(key, left);
        }
    }

    /** Moves as much queued output into the waiting list as still fits in its long; returns that amount. */
    public long claimOutputWindow(AEKey key, long waiting) {
        // The room is Long.MAX_VALUE minus waiting, with a negative waiting read as 0. Example:
        // 100 queued with waiting at Long.MAX_VALUE - 30 claims 30 and leaves 70 queued.
        long claimed = uncreditedOutput(key).min(BigInteger.valueOf(Long.MAX_VALUE - Math.max(0L, waiting))).longValueExact();
        if (claimed > 0L) {
            consumeOutputCredit(key, BigInteger.valueOf(claimed));
        }
        return claimed;
    }

    public Map<AEKey, BigInteger> completedOutputs() {
        return Map.copyOf(completed);
    }

    public void recordCompleted(AEKey key, long amount) {
        recordCompleted(key, BigInteger.valueOf(amount));
    }

    public void recordCompleted(AEKey key, BigInteger amount) {
        // Zero and negative amounts are ignored.
        if (amount.signum() > 0) {
            completed.merge(key, amount, BigInteger::add);
        }
    }

    /** A view in which infinite inputs can always be taken and are never stored. */
    public ICraftingInventory wrap(ICraftingInventory inventory) {
        if (infinite.isEmpty()) {
            return inventory;
        }
        return new ICraftingInventory() {
            @Override
            public void insert(AEKey what, long amount, Actionable mode) {
                // Inserts of an infinite key are dropped, so returned infinite inputs never pile
                // up in storage.
                if (!infinite.containsKey(what)) {
                    inventory.insert(what, amount, mode);
                }
            }

            @Override
            public long extract(AEKey what, long amount, Actionable mode) {
                // An infinite key reports the full request as taken, in simulation too, without
                // touching the real inventory.
                return infinite.containsKey(what) ? Math.max(0L, amount) : inventory.extract(what, amount, mode);
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
                return fuzzyTemplates(inventory, infinite.keySet(), input);
            }
        };
    }

    /** The inventory's fuzzy templates of the input, then each further key that fuzzily matches it. */
    static List<AEKey> fuzzyTemplates(ICraftingInventory inventory, Set<AEKey> further, AEKey input) {
        List<AEKey> found = new ArrayList<>();
        inventory.findFuzzyTemplates(input).forEach(found::add);
        for (var key : further) {
            // Further keys come after the inventory's own templates and are added only once;
            // IGNORE_ALL lets them match whatever their damage.
            if (!found.contains(key) && key.fuzzyEquals(input, FuzzyMode.IGNORE_ALL)) {
                found.add(key);
            }
        }
        return found;
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        // Amounts are written as decimal strings because they can exceed a long.
        tag.put("tasks", writeAmounts(tasks, registries));
        tag.put("infinite", writeAmounts(infinite, registries));
        tag.put("uncredited", writeAmounts(uncredited, registries));
        tag.put("completed", writeAmounts(completed, registries));
        if (outputProgress != null) {
            tag.putString("outputRemaining", outputProgress.remaining.toString());
        }
        return tag;
    }

    public static OmniExactCraftingState read(CompoundTag tag, HolderLookup.Provider registries) {
        var state = new OmniExactCraftingState();
        // tasks must read back as item keys; any other key type throws, and so does an amount
        // string that is not a number.
        readAmounts(tag.getList("tasks", Tag.TAG_COMPOUND), registries, state.tasks, AEItemKey.class);
        readAmounts(tag.getList("infinite", Tag.TAG_COMPOUND), registries, state.infinite, AEKey.class);
        readAmounts(tag.getList("uncredited", Tag.TAG_COMPOUND), registries, state.uncredited, AEKey.class);
        readAmounts(tag.getList("completed", Tag.TAG_COMPOUND), registries, state.completed, AEKey.class);
        if (tag.contains("outputRemaining", Tag.TAG_STRING)) {
            state.setOutputRemaining(new BigInteger(tag.getString("outputRemaining")));
        }
        return state;
    }

    /** Each key's generic tag with its exact amount as a decimal string; the exact inventory's overflow is written so too. */
    static ListTag writeAmounts(Map<? extends AEKey, BigInteger> amounts, HolderLookup.Provider registries) {
        var list = new ListTag();
        amounts.forEach((key, amount) -> {
            var entry = key.toTagGeneric(registries);
            entry.putString("amount", amount.toString());
            list.add(entry);
        });
        return list;
    }

    private static <K extends AEKey> void readAmounts(ListTag list, HolderLookup.Provider registries,
            Map<K, BigInteger> target, Class<K> type) {
        for (var value : list) {
            var entry = (CompoundTag) value;
            var key = AEKey.fromTagGeneric(registries, entry);
            if (!type.isInstance(key)) {
                throw new IllegalArgumentException("Invalid exact crafting key");
            }
            // Duplicate keys in a list are summed.
            target.merge(type.cast(key), new BigInteger(entry.getString("amount")), BigInteger::add);
        }
    }
}
