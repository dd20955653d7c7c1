/*
 * Tracks one ECO execution plan while it runs on an Omni CPU, keeping exact BigInteger counts per
 * task that the ECO runtime sees through a lookup capped at Long.MAX_VALUE. Callers get a Dispatch
 * token from begin, size the batch with maximum or limit, pull inputs through guard and
 * extractInputs, and then report the batch with accepted. Accepting lowers the task's remaining
 * count, clears the cached candidate list and bumps a revision counter, so every token issued
 * earlier stops working. Deferred stock and deferred emissions are drained by refillDeferred, and
 * the whole state round-trips through NBT with write and read.
 */
package com.zenrefen.molecularmanipulator.integration.eco;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.inv.ICraftingInventory;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOExactInventory;
import cn.dancingsnow.neoecoae.grid.crafting.amount.PlannerAmount;
import cn.dancingsnow.neoecoae.grid.crafting.execution.job.ECOExecutionRuntime;
import cn.dancingsnow.neoecoae.grid.crafting.pattern.ECOProcessingComponentMatching;
import cn.dancingsnow.neoecoae.grid.crafting.planner.compile.PlanIdentity;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionPlan;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.ECOExecutionSchedule;
import cn.dancingsnow.neoecoae.grid.crafting.planner.result.execution.PlannedInputAllocation;

import com.zenrefen.molecularmanipulator.crafting.MolecularReusableInputAdapters;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCpuDispatchLedger;

import java.math.BigInteger;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Omni-owned transaction and the exact authority adapter for one ECO plan.
 */
public final class EcoOmniPlanExecution {
    public static final String NBT_KEY = "molecularmanipulator:ecoPlan";
    /**
     * read rejects any tag whose stored version is not exactly this value.
     */
    private static final int VERSION = 1;
    /**
     * Used to clamp exact BigInteger amounts before they are passed to runtime or inventory APIs
     * that take a long.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private final ECOExecutionPlan plan;
    /**
     * Task id to submitted pattern. bind requires exactly one match per task, but several tasks
     * may still bind to the same pattern object.
     */
    private final Map<Integer, IPatternDetails> bindings;
    /**
     * Fixed per-task totals. The completed count of a task is its total minus its remaining, and
     * that value picks the input allocation run.
     */
    private final Map<Integer, BigInteger> totals;
    /**
     * Mutable map that the runtime's remaining lookup also reads, so reductions made by
     * Dispatch.accepted are visible to the runtime.
     */
    private final Map<Integer, BigInteger> remaining;
    /**
     * Only positive amounts are kept. Entries are removed at zero, so an empty map means nothing
     * is owed.
     */
    private final Map<AEKey, BigInteger> deferredStock;
    private final Map<AEKey, BigInteger> deferredEmitted;
    private final Set<ResourceLocation> fuzzy;
    private final BigInteger theoreticalBytes;
    private final UUID planningId;
    private final ECOExecutionRuntime runtime;
    /**
     * Bumped on every accepted dispatch. A Dispatch token stays valid only while its copy of the
     * revision equals this value.
     */
    private long revision;
    /**
     * Lazily filled from the runtime and set back to null after each accepted dispatch, so the
     * next lookup asks the runtime again.
     */
    private List<ECOExecutionRuntime.DispatchCandidate> candidates;

    EcoOmniPlanExecution(
        ECOExecutionPlan plan,
        Map<Integer, IPatternDetails> bindings,
        Map<Integer, BigInteger> totals,
        Map<Integer, BigInteger> remaining,
        Map<AEKey, BigInteger> stock,
        Map<AEKey, BigInteger> emitted,
        Set<ResourceLocation> fuzzy,
        BigInteger theoreticalBytes,
        UUID planningId,
        ECOExecutionRuntime runtime
    ) {
        this.plan = plan;
        this.bindings = Map.copyOf(bindings);
        this.totals = Map.copyOf(totals);
        // Deliberately not copied: start and read pass in the same map that their runtime lambda
        // captures.
        this.remaining = remaining;
        this.deferredStock = new LinkedHashMap<>(EcoOmniPlanBridge.positive(stock));
        this.deferredEmitted = new LinkedHashMap<>(EcoOmniPlanBridge.positive(emitted));
        this.fuzzy = Set.copyOf(fuzzy);
        this.theoreticalBytes = Objects.requireNonNull(theoreticalBytes);
        this.planningId = planningId;
        this.runtime = runtime;
    }

    /**
     * Every task starts with its full total remaining. The runtime is built over the same bindings
     * and the same remaining map as this object.
     */
    static EcoOmniPlanExecution start(EcoOmniPlanBridge.Prepared prepared, Iterable<IPatternDetails> submitted) {
        var bindings = bind(prepared.execution(), submitted);
        var remaining = new LinkedHashMap<Integer, BigInteger>(prepared.taskTotals());
        return new EcoOmniPlanExecution(
            prepared.execution(), bindings, prepared.taskTotals(), remaining,
            prepared.deferredStock(), prepared.deferredEmitted(), prepared.fuzzyPlanningItemIds(),
            prepared.theoreticalBytes(), prepared.planningId(),
            ECOExecutionRuntime.forExternalCpu(prepared.execution(), bindings, id -> boundedRemaining(remaining, id)));
    }

    /**
     * A task with no entry counts as zero, and values above Long.MAX_VALUE are clamped, so a
     * remaining count of 2^70 is reported as 9223372036854775807.
     */
    static long boundedRemaining(Map<Integer, BigInteger> remaining, int taskId) {
        return remaining.getOrDefault(taskId, BigInteger.ZERO).min(LONG_MAX).longValueExact();
    }

    /**
     * Any task that matches zero submitted patterns, or more than one, throws
     * IllegalArgumentException, which aborts start or read.
     */
    private static Map<Integer, IPatternDetails> bind(ECOExecutionPlan plan, Iterable<IPatternDetails> submitted) {
        var patterns = new ArrayList<IPatternDetails>();
        // The patterns are copied into a list so they can be streamed once for each task.
        submitted.forEach(patterns::add);
        var result = new LinkedHashMap<Integer, IPatternDetails>();
        for (var task : plan.tasks()) {
            var matches = patterns.stream().filter(pattern -> PlanIdentity.samePattern(task.pattern(), pattern)).toList();
            if (matches.size() != 1) {
                throw new IllegalArgumentException("ECO task has no unique submitted pattern binding: " + task.id());
            }
            result.put(task.id(), matches.getFirst());
        }
        return result;
    }

    public ECOExecutionPlan plan() { return plan; }
    public BigInteger theoreticalBytes() { return theoreticalBytes; }
    public UUID planningId() { return planningId; }
    public Set<ResourceLocation> fuzzyPlanningItemIds() { return fuzzy; }
    /**
     * These three accessors return immutable snapshots, so callers cannot change the internal maps
     * through them.
     */
    public Map<AEKey, BigInteger> deferredStock() { return Map.copyOf(deferredStock); }
    public Map<AEKey, BigInteger> deferredEmitted() { return Map.copyOf(deferredEmitted); }
    public Map<Integer, BigInteger> remainingByTask() { return Map.copyOf(remaining); }

    /**
     * Tasks with nothing left are skipped, and counts of tasks bound to the same pattern are added
     * together, so 3 and 5 become 8.
     */
    public Map<IPatternDetails, BigInteger> remainingByPattern() {
        var result = new LinkedHashMap<IPatternDetails, BigInteger>();
        remaining.forEach((id, count) -> {
            if (count.signum() > 0) {
                result.merge(bindings.get(id), count, BigInteger::add);
            }
        });
        return result;
    }

    /**
     * The runtime is asked with an empty map, and its answer is reused until accepted sets the
     * cache back to null.
     */
    private List<ECOExecutionRuntime.DispatchCandidate> candidates() {
        if (candidates == null) {
            candidates = runtime.candidates(Map.of());
        }
        return candidates;
    }

    /**
     * View of the given tasks in ECO candidate order; each pattern is visited
     * at most once and only if it is present in the task map.
     */
    public Set<Map.Entry<IPatternDetails, Object>> candidateEntries(Map<IPatternDetails, Object> tasks) {
        // An empty task map short-circuits without computing the candidate list.
        if (tasks.isEmpty()) {
            return Set.of();
        }
        // The view is live: every iteration looks the tasks map up again, so removals made
        // elsewhere are respected.
        return new AbstractSet<>() {
            // The size is found by walking a full iteration each time, so it costs as much as
            // iterating.
            @Override public int size() { int count = 0; for (var ignored : this) count++; return count; }
            @Override public Iterator<Map.Entry<IPatternDetails, Object>> iterator() {
                // Each iterator holds the candidate list that exists when it is created, so a
                // later accepted does not change an iteration already under way.
                var ordered = candidates().iterator();
                return new Iterator<>() {
                    // Stops a pattern from being yielded twice when several candidates carry the
                    // same pattern.
                    private final Set<IPatternDetails> visited = new HashSet<>();
                    private Map.Entry<IPatternDetails, Object> current;
                    private IPatternDetails next;
                    @Override public boolean hasNext() {
                        // A pattern found earlier is handed out only if it is still in the map. If
                        // it was removed meanwhile, scanning moves on, and because it is already
                        // marked visited it is never yielded.
                        if (next != null && tasks.containsKey(next)) {
                            return true;
                        }
                        while (ordered.hasNext()) {
                            var pattern = ordered.next().pattern();
                            if (tasks.containsKey(pattern) && visited.add(pattern)) {
                                next = pattern;
                                return true;
                            }
                        }
                        next = null;
                        return false;
                    }
                    // Calls hasNext first so that next works without a prior hasNext, then clears
                    // the buffered pattern so the following call advances.
                    @Override public Map.Entry<IPatternDetails, Object> next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        current = Map.entry(next, tasks.get(next));
                        next = null;
                        return current;
                    }
                    // Removes the entry only if the key still maps to the value that was returned,
                    // and a second remove without another next throws.
                    @Override public void remove() {
                        if (current == null) throw new IllegalStateException();
                        tasks.remove(current.getKey(), current.getValue());
                        current = null;
                    }
                };
            }
        };
    }

    /**
     * Returns the first candidate in runtime order that matches, or null when the pattern is not a
     * current candidate. The token stores the current revision.
     */
    public Dispatch begin(IPatternDetails pattern) {
        for (var candidate : candidates()) {
            // Accept the identical pattern object or a semantically equal one.
            if (candidate.pattern() == pattern || PlanIdentity.samePattern(candidate.pattern(), pattern)) {
                return new Dispatch(this, candidate, revision);
            }
        }
        return null;
    }

    /**
     * All four conditions must hold: nothing deferred, every task at exactly zero remaining, and
     * the runtime reporting itself complete.
     */
    public boolean isComplete() {
        return deferredStock.isEmpty()
            && deferredEmitted.isEmpty()
            && remaining.values().stream().allMatch(value -> value.signum() == 0)
            && runtime.isComplete(Map.of());
    }

    /**
     * Amount of the key that must stay reserved: the larger of the runtime's
     * own reserve and the exact inputs of all remaining tasks plus the
     * protected startup seeds.
     */
    public BigInteger reservedInputAmount(AEKey key) {
        // The runtime's own reserve, for example 10, is compared with exact task inputs plus the
        // startup seed, for example 6 + 3 = 9. The larger value, 10, is returned.
        var reserve = BigInteger.valueOf(runtime.reservedInputAmount(key, Map.of()));
        var exactInputs = BigInteger.ZERO;
        // Every plan task is counted, including those already at zero, and the ledger computes the
        // reserved input for its bound pattern and remaining count.
        for (var task : plan.tasks()) {
            var count = remaining.getOrDefault(task.id(), BigInteger.ZERO);
            exactInputs = exactInputs.add(
                OmniCpuDispatchLedger.reservedInput(bindings.get(task.id()), count, key));
        }
        var startup = runtime.exactProtectedStartupSeed(null).getOrDefault(key, BigInteger.ZERO);
        return reserve.max(exactInputs.add(startup));
    }

    public boolean hasPendingMaterials() { return !deferredStock.isEmpty() || !deferredEmitted.isEmpty(); }

    /**
     * Implementations must return how much they actually extracted, between 0 and the requested
     * amount.
     */
    @FunctionalInterface
    public interface StockSource {
        long extract(AEKey key, long amount);
    }

    /** Moves deferred stock from the source into the store and queues all deferred emissions. */
    public boolean refillDeferred(StockSource source, BiConsumer<AEKey, BigInteger> store,
                                  BiConsumer<AEKey, BigInteger> queueEmitted) {
        var changed = false;
        // The keys are snapshotted because subtract can remove entries while the loop runs.
        for (var key : List.copyOf(deferredStock.keySet())) {
            var due = deferredStock.get(key);
            // Debts larger than a long are requested in parts: a debt of 2^64 asks for
            // Long.MAX_VALUE, and the rest stays owed for a later call.
            var requested = due.min(LONG_MAX).longValueExact();
            var extracted = source.extract(key, requested);
            // A result outside 0 to the requested amount throws, but keys handled earlier in this
            // call have already been stored and subtracted.
            if (extracted < 0 || extracted > requested) throw new IllegalStateException("Invalid ECO stock extraction result");
            // A zero extraction leaves the debt untouched and does not count as a change.
            if (extracted > 0) {
                var amount = BigInteger.valueOf(extracted);
                store.accept(key, amount);
                subtract(deferredStock, key, amount);
                changed = true;
            }
        }
        // Emissions are never partial: each one is queued in full and dropped from the map, so one
        // call empties deferredEmitted.
        for (var key : List.copyOf(deferredEmitted.keySet())) {
            queueEmitted.accept(key, deferredEmitted.get(key));
            deferredEmitted.remove(key);
            changed = true;
        }
        return changed;
    }

    /**
     * The key must be present. An entry that reaches exactly zero is removed so that the emptiness
     * checks in isComplete and hasPendingMaterials hold.
     */
    private static void subtract(Map<AEKey, BigInteger> amounts, AEKey key, BigInteger amount) {
        var rest = amounts.get(key).subtract(amount);
        if (rest.signum() == 0) amounts.remove(key);
        else amounts.put(key, rest);
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putInt("version", VERSION);
        tag.put("plan", EcoOmniPlanCodec.write(plan, registries));
        // Task entries are written in plan order, and read requires entry i to carry id i. Counts
        // are decimal strings because they may exceed any NBT number type.
        var tasks = new ListTag();
        for (var task : plan.tasks()) {
            var entry = new CompoundTag();
            entry.putInt("id", task.id());
            entry.putString("total", totals.get(task.id()).toString());
            entry.putString("remaining", remaining.get(task.id()).toString());
            tasks.add(entry);
        }
        tag.put("tasks", tasks);
        tag.put("stock", EcoOmniPlanCodec.writeAmounts(deferredStock, registries));
        tag.put("emitted", EcoOmniPlanCodec.writeAmounts(deferredEmitted, registries));
        var fuzzyTags = new ListTag();
        // Sorting makes the written list independent of the set's iteration order.
        fuzzy.stream().sorted().forEach(id -> fuzzyTags.add(StringTag.valueOf(id.toString())));
        tag.put("fuzzy", fuzzyTags);
        tag.putString("bytes", theoreticalBytes.toString());
        // The planning id is optional, and read restores null when the key is absent.
        if (planningId != null) tag.putUUID("planningId", planningId);
        var runtimeTag = new CompoundTag();
        runtime.writeToNBT(runtimeTag, registries);
        tag.put("runtime", runtimeTag);
        return tag;
    }

    public static EcoOmniPlanExecution read(CompoundTag tag, HolderLookup.Provider registries, Level level,
                                            Iterable<IPatternDetails> submitted,
                                            Map<IPatternDetails, BigInteger> exactRemaining) {
        if (tag.getInt("version") != VERSION) throw new IllegalArgumentException("Unsupported ECO Omni state version");
        // Submitted patterns are indexed by definition, and two submitted patterns with the same
        // definition are rejected as ambiguous.
        var available = new LinkedHashMap<AEItemKey, IPatternDetails>();
        for (var pattern : submitted) {
            if (available.putIfAbsent(pattern.getDefinition(), pattern) != null) {
                throw new IllegalArgumentException("Ambiguous restored ECO pattern definition");
            }
        }
        // The codec resolves plan patterns against the submitted ones indexed by definition.
        var plan = EcoOmniPlanCodec.read(tag.getCompound("plan"), registries, level, available);
        // Definitions that were not submitted are filled in from the plan's own patterns, while
        // putIfAbsent keeps submitted patterns first. bind can then find every task.
        plan.tasks().forEach(task -> available.putIfAbsent(task.pattern().getDefinition(), task.pattern()));
        var bindings = bind(plan, available.values());
        var totals = new LinkedHashMap<Integer, BigInteger>();
        var remaining = new LinkedHashMap<Integer, BigInteger>();
        var entries = tag.getList("tasks", Tag.TAG_COMPOUND);
        // A saved ledger with a different task count than the decoded plan is rejected.
        if (entries.size() != plan.tasks().size()) throw new IllegalArgumentException("ECO task ledger shape changed");
        // The loop index doubles as the expected task id, so the entries must be stored in id
        // order starting at 0.
        for (int id = 0; id < entries.size(); id++) {
            var entry = entries.getCompound(id);
            var total = new BigInteger(entry.getString("total"));
            var rest = new BigInteger(entry.getString("remaining"));
            // Requires total > 0, 0 <= remaining <= total, and a total no smaller than the plan's
            // planner count. A total of 64 with 70 remaining is rejected.
            if (entry.getInt("id") != id || total.signum() <= 0 || rest.signum() < 0 || rest.compareTo(total) > 0
                || total.compareTo(plan.task(id).plannerTotalCount().toBigInteger()) < 0) {
                throw new IllegalArgumentException("Invalid ECO exact task progress");
            }
            totals.put(id, total);
            remaining.put(id, rest);
        }
        var fuzzy = new LinkedHashSet<ResourceLocation>();
        for (var value : tag.getList("fuzzy", Tag.TAG_STRING)) fuzzy.add(ResourceLocation.parse(value.getAsString()));
        // The restored runtime gets a lookup over the same remaining map passed to the
        // constructor, just as in start.
        var runtime = ECOExecutionRuntime.restoreExternalCpu(plan, bindings, id -> boundedRemaining(remaining, id),
            tag.getCompound("runtime"), registries);
        var restored = new EcoOmniPlanExecution(plan, bindings, totals, remaining,
            EcoOmniPlanCodec.readAmounts(tag.getList("stock", Tag.TAG_COMPOUND), registries),
            EcoOmniPlanCodec.readAmounts(tag.getList("emitted", Tag.TAG_COMPOUND), registries), fuzzy,
            new BigInteger(tag.getString("bytes")), tag.hasUUID("planningId") ? tag.getUUID("planningId") : null, runtime);
        // Both sides sum positive counts per pattern definition. Restored tasks of one definition
        // with 3 and 5 left must match a ledger figure of 8, or the restore fails.
        var expected = new LinkedHashMap<AEItemKey, BigInteger>();
        exactRemaining.forEach((pattern, count) -> {
            if (count.signum() > 0) expected.merge(pattern.getDefinition(), count, BigInteger::add);
        });
        var actual = new LinkedHashMap<AEItemKey, BigInteger>();
        restored.remainingByPattern().forEach((pattern, count) -> actual.merge(pattern.getDefinition(), count, BigInteger::add));
        if (!expected.equals(actual)) throw new IllegalArgumentException("ECO task IDs disagree with the Omni exact ledger");
        return restored;
    }

    /**
     * A one-use handle for a single candidate: check throws once it has been accepted or once any
     * dispatch on the owner has been accepted.
     */
    public static final class Dispatch {
        private final EcoOmniPlanExecution owner;
        private final ECOExecutionRuntime.DispatchCandidate candidate;
        private final long revision;
        private boolean accepted;

        private Dispatch(EcoOmniPlanExecution owner, ECOExecutionRuntime.DispatchCandidate candidate, long revision) {
            this.owner = owner;
            this.candidate = candidate;
            this.revision = revision;
        }

        public int taskId() { return candidate.taskId(); }
        public IPatternDetails pattern() { return candidate.pattern(); }
        /**
         * Every phase type other than DAG is treated as needing cycle protection, which limit then
         * applies.
         */
        public boolean hasCycleProtection() { return owner.plan.phases().get(candidate.phaseIndex()).type() != ECOExecutionSchedule.Type.DAG; }

        private void check() {
            if (accepted || revision != owner.revision) {
                throw new IllegalStateException("Stale ECO dispatch token");
            }
        }

        /**
         * Starts from the runtime's exact allowance for the current remaining count, then caps it
         * so that the batch does not cross into the next allocation run.
         */
        public BigInteger maximum() {
            check();
            var allowed = owner.runtime.exactAllowance(candidate, owner.remaining.get(taskId()));
            var completed = owner.totals.get(taskId()).subtract(owner.remaining.get(taskId()));
            for (var allocation : owner.plan.task(taskId()).inputAllocations()) {
                // A single run has no boundary to cross.
                if (allocation.runs().size() == 1) continue;
                var boundary = BigInteger.ZERO;
                // With runs of 10 and 20 crafts and 4 completed, the first boundary is 10, so the
                // cap is 6. With 10 completed, the cap becomes 30 - 10 = 20. Past the last
                // boundary there is no cap.
                for (var run : allocation.runs()) {
                    boundary = boundary.add(run.plannerCrafts().toBigInteger());
                    if (completed.compareTo(boundary) < 0) {
                        allowed = allowed.min(boundary.subtract(completed));
                        break;
                    }
                }
            }
            return allowed;
        }

        public Map<AEKey, BigInteger> protectedSeeds() {
            check();
            return owner.runtime.exactProtectedStartupSeed(candidate);
        }

        /**
         * Inserts pass straight through. The seed snapshot is taken once, when the guard is
         * created.
         */
        public ICraftingInventory guard(ICraftingInventory physical, Function<AEKey, BigInteger> physicalAmount) {
            check();
            var protectedAmounts = protectedSeeds();
            return new ICraftingInventory() {
                @Override public void insert(AEKey key, long amount, Actionable mode) { physical.insert(key, amount, mode); }
                @Override public long extract(AEKey key, long amount, Actionable mode) {
                    if (amount <= 0) return 0;
                    // Extraction is limited to stock above the protected seed, clamped to 0 and
                    // the request: physical 100, protected 30, request 80 gives 70.
                    var free = physicalAmount.apply(key)
                        .subtract(protectedAmounts.getOrDefault(key, BigInteger.ZERO))
                        .max(BigInteger.ZERO).min(BigInteger.valueOf(amount));
                    return free.signum() == 0 ? 0 : physical.extract(key, free.longValueExact(), mode);
                }
                @Override public Iterable<AEKey> findFuzzyTemplates(AEKey key) { return physical.findFuzzyTemplates(key); }
            };
        }

        public BigInteger limit(KeyCounter[] unitInputs, Function<AEKey, BigInteger> physicalAmount,
                                BigInteger requested) {
            check();
            // The requested amount is first capped by maximum, which also runs the token check.
            var upper = requested.min(maximum());
            var seeds = protectedSeeds();
            var units = unitTotals(unitInputs);
            // Each key bounds the batch by free stock divided by the per-unit need, rounded down:
            // free 25 at 4 per unit allows 6. Unit amounts are always positive, so the division is
            // safe.
            for (var entry : units.entrySet()) {
                var free = physicalAmount.apply(entry.getKey())
                    .subtract(seeds.getOrDefault(entry.getKey(), BigInteger.ZERO)).max(BigInteger.ZERO);
                upper = upper.min(free.divide(entry.getValue()));
            }
            // Returns early when nothing fits, which also skips the cycle check.
            if (upper.signum() <= 0) return BigInteger.ZERO;
            if (hasCycleProtection()) {
                // Builds a snapshot holding only positive physical amounts of the unit input keys
                // and of every possible input of every plan task, and lets the runtime shrink the
                // batch for cycle phases.
                var snapshot = new ECOExactInventory(key -> {});
                snapshot.setEnabled(true);
                var keys = new LinkedHashSet<AEKey>(units.keySet());
                for (var task : owner.plan.tasks()) {
                    for (var input : task.pattern().getInputs()) {
                        for (var possible : input.getPossibleInputs()) keys.add(possible.what());
                    }
                }
                var amounts = new LinkedHashMap<AEKey, BigInteger>();
                for (var key : keys) {
                    var amount = physicalAmount.apply(key);
                    if (amount.signum() > 0) amounts.put(key, amount);
                }
                snapshot.restore(amounts);
                // The upper bound is clamped to a long for the runtime call, and the result can
                // only lower it.
                var safe = owner.runtime.limitCycleBatch(candidate, unitInputs, snapshot, upper.min(LONG_MAX).longValueExact());
                upper = upper.min(BigInteger.valueOf(safe));
            }
            return upper;
        }

        /**
         * Runs extraction on a copy of the pattern whose input slots are fixed to the planned
         * allocation run for the current completed count. Callers pass the inventory returned by
         * guard as guardedPhysical.
         */
        public KeyCounter[] extractInputs(ICraftingInventory guardedPhysical, Level level,
                                          KeyCounter expectedOutputs, KeyCounter containers) {
            check();
            var original = pattern();
            var inputs = Arrays.copyOf(original.getInputs(), original.getInputs().length,
                IPatternDetails.IInput[].class);
            var allocations = owner.plan.task(taskId()).inputAllocations();
            var completed = owner.totals.get(taskId()).subtract(owner.remaining.get(taskId()));
            for (int slot = 0; slot < inputs.length; slot++) {
                var delegate = inputs[slot];
                PlannedInputAllocation.Run selected = null;
                for (var allocation : allocations) {
                    if (allocation.slot() == slot) {
                        // For a split allocation, the run is chosen by the completed craft count.
                        // A slot with no allocation keeps the original inputs.
                        selected = allocation.runs().size() == 1
                            ? allocation.runs().getFirst()
                            : allocation.at(PlannerAmount.of(completed));
                    }
                }
                // An effectively final copy is needed for capture in the anonymous input.
                var allocationRun = selected;
                inputs[slot] = new IPatternDetails.IInput() {
                    @Override public GenericStack[] getPossibleInputs() {
                        // Per-unit amount is the run's planner amount divided by the slot
                        // multiplier, which must be exact: 12 with multiplier 3 gives a stack of
                        // 4.
                        return allocationRun == null ? delegate.getPossibleInputs() : new GenericStack[] {
                            new GenericStack(allocationRun.key(), allocationRun.plannerAmount()
                                .divide(PlannerAmount.of(delegate.getMultiplier())).longValueExact())
                        };
                    }
                    @Override public long getMultiplier() { return delegate.getMultiplier(); }
                    @Override public boolean isValid(AEKey key, Level world) {
                        var fuzzyMatch = false;
                        for (var possible : getPossibleInputs()) {
                            if (ECOProcessingComponentMatching.enabled(original, possible.what(), owner.fuzzy)
                                && ECOProcessingComponentMatching.sameItem(key, possible.what())) fuzzyMatch = true;
                        }
                        // A key other than the allocated one is refused unless it is a fuzzy match
                        // or a deterministic damage variant of the allocated key.
                        if (allocationRun != null && !allocationRun.key().equals(key)
                            && !fuzzyMatch
                            && !MolecularReusableInputAdapters.isDeterministicDamageVariant(
                                delegate, allocationRun.key(), key, world)) return false;
                        return delegate.isValid(key, world) || fuzzyMatch;
                    }
                    @Override public AEKey getRemainingKey(AEKey key) { return delegate.getRemainingKey(key); }
                };
            }
            // Only the inputs are replaced, while the definition and outputs stay those of the
            // original pattern.
            var extractionView = new IPatternDetails() {
                @Override public AEItemKey getDefinition() { return original.getDefinition(); }
                @Override public IPatternDetails.IInput[] getInputs() { return inputs; }
                @Override public List<GenericStack> getOutputs() { return original.getOutputs(); }
            };
            return CraftingCpuHelper.extractPatternInputs(
                extractionView, guardedPhysical, level, expectedOutputs, containers);
        }

        public ECOProcessingComponentMatching.Scope openProviderScope() {
            check();
            // The scope is opened with this plan's set of fuzzy item ids.
            return ECOProcessingComponentMatching.openDispatch(owner.fuzzy);
        }

        /**
         * The count must be between 1 and the current maximum. Remaining is lowered before the
         * runtime is notified, so any remaining lookup the runtime makes during that call already
         * sees the new count.
         */
        public void accepted(BigInteger count, KeyCounter[] unitInputs) {
            check();
            if (count == null || count.signum() <= 0 || count.compareTo(maximum()) > 0) {
                throw new IllegalArgumentException("ECO accepted count exceeds phase allowance");
            }
            var next = owner.remaining.get(taskId()).subtract(count);
            owner.remaining.put(taskId(), next);
            owner.runtime.onAcceptedExact(candidate, count, unitInputs);
            // Dropping the cache and bumping the revision invalidates this token and every other
            // outstanding token, so callers must call begin again.
            owner.candidates = null;
            owner.revision++;
            accepted = true;
        }
    }

    /**
     * Positive amounts are summed per key across all slots, so 2 iron in one slot and 3 in another
     * count as 5 per unit.
     */
    private static Map<AEKey, BigInteger> unitTotals(KeyCounter[] inputs) {
        var result = new LinkedHashMap<AEKey, BigInteger>();
        for (var slot : inputs) {
            for (var entry : slot) {
                if (entry.getLongValue() > 0) {
                    result.merge(entry.getKey(), BigInteger.valueOf(entry.getLongValue()), BigInteger::add);
                }
            }
        }
        return result;
    }
}
