/*
 * Pushes a CPU host's queued crafting work out to crafting providers, a little each tick, within a
 * per-tick allowance of work units and copies. The private tick loop walks the host's candidate
 * tasks and picks providers for each pattern through a refreshable cursor. For each pattern it
 * builds a Prototype that previews one craft and the largest affordable batch, then calls attempt.
 * attempt picks an admission path in prepare and hands it to transact, which reserves materials,
 * stages accounting and reserves energy before submitting, then commits, shrinks or rolls back
 * each reservation to match the accepted count. The cursor and skip counters carry over between
 * ticks, and a clear requested during a tick is deferred until the tick ends.
 */
package com.zenrefen.molecularmanipulator.crafting.dispatch;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.inv.ICraftingInventory;
import appeng.me.service.CraftingService;

import com.appliedenhancements.api.AelisBatchExecutionContext;
import com.appliedenhancements.api.AelisCpuExecutionApi;
import com.appliedenhancements.api.AelisCycleExecutionApi;
import com.appliedenhancements.api.AelisCycleExecutionPlan;
import com.appliedenhancements.api.AelisCycleRuntimeController;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchAdmission;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchCraftingProvider;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchDelivery;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchProbe;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchProviderAdapterRegistry;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchRequest;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBigIntegerCraftingProvider;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBigIntegerProviderAdapterRegistry;
import com.zenrefen.molecularmanipulator.api.crafting.OmniPostAccountingOutputAdapterRegistry;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.crafting.MolecularBatchCraftingExtractor;
import com.zenrefen.molecularmanipulator.crafting.MolecularBatchDispatchContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularOmniBatchDelivery;
import com.zenrefen.molecularmanipulator.crafting.MolecularRemainderContext;
import com.zenrefen.molecularmanipulator.crafting.MolecularReusableInputAdapters;
import com.zenrefen.molecularmanipulator.crafting.OmniExactCraftingState;
import com.zenrefen.molecularmanipulator.crafting.OmniExactInputReservation;
import com.zenrefen.molecularmanipulator.crafting.OmniNativeSmartDoubling;
import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.zenrefen.molecularmanipulator.integration.ae2.MolecularBatchCraftingProvider;
import com.zenrefen.molecularmanipulator.integration.ae2.OmniNativeSinglePatterns;
import com.zenrefen.molecularmanipulator.integration.ae2.PatternProviderSendQueue;
import com.zenrefen.molecularmanipulator.integration.eco.EcoOmniPlanCpuAccess;
import com.zenrefen.molecularmanipulator.integration.megacells.MegaCellsDecompression;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class OmniCapacityDispatcher {
    /**
     * Ceiling for per-batch amounts that must fit in a long, since KeyCounter and the provider
     * push calls carry long amounts.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Job that the saved selection state belongs to; a different job id from the host discards the
     * cursor, the skip counters and the current pattern.
     */
    private UUID jobId;
    /**
     * Task map the cursor was built from, compared by identity, so a replaced map restarts
     * selection even when it holds the same entries.
     */
    private Map<IPatternDetails, Object> tasks;
    /**
     * Candidate iterator kept across ticks, so a later tick resumes after the last pattern taken;
     * set to null to restart, or to rebuild after the map changed.
     */
    private Iterator<Map.Entry<IPatternDetails, Object>> taskCursor;
    /**
     * Providers already tried for each pattern in the current tick, compared by identity, so each
     * provider gets at most one attempt per pattern per tick; emptied when every public tick ends.
     */
    private final Map<IPatternDetails, Set<ICraftingProvider>> visitedProviders = new LinkedHashMap<>();
    /**
     * Count of candidates taken from the current iteration; rebaseTasks turns it into a skip count
     * when the cursor has to be rebuilt.
     */
    private int visitedTasks;
    /**
     * Number of candidates a rebuilt cursor must pass over to get back to where the old one
     * stopped.
     */
    private int seekTasks;
    private IPatternDetails pattern;
    private final OmniProviderCursor providers = new OmniProviderCursor();
    /**
     * Set while a tick runs, so a nested call to tick returns at once and clear knows it must
     * defer.
     */
    private boolean dispatching;
    /**
     * Records a clear that arrived during a tick; the loop stops on it and the public tick's
     * finally performs the reset.
     */
    private boolean clearPending;

    /**
     * Dispatches only in capacity mode, with dispatch enabled, not stopped or paused, a current
     * job and copies left in the allowance. The finally empties the per-tick provider sets and
     * applies any deferred clear even if dispatch throws.
     */
    public void tick(
            EcoOmniPlanCpuAccess host,
            OmniDispatchAllowance allowance,
            CraftingService crafting,
            IEnergyService energy,
            Level level) {
        if (dispatching || !allowance.capacityMode() || !host.omniDispatch$enabled()
                || host.omniDispatch$stopped() || host.ecoOmni$paused()) {
            return;
        }

        var currentJob = host.omniDispatch$jobId();
        if (currentJob == null || allowance.remainingCopies() <= 0L) {
            return;
        }

        dispatching = true;
        try {
            tick(host, allowance, crafting, energy, level, currentJob);
        } finally {
            visitedProviders.clear();
            if (clearPending) {
                resetSelection();
            }
            dispatching = false;
        }
    }

    /**
     * Resetting in the middle of a tick would pull the pattern and cursor out from under the
     * running loop, so during dispatch only the pending flag is set.
     */
    public void clear() {
        if (dispatching) {
            clearPending = true;
        } else {
            resetSelection();
        }
    }

    /**
     * Drops the job, task map, cursor, counters and current pattern together, so the next tick
     * starts selection from scratch.
     */
    private void resetSelection() {
        clearPending = false;
        jobId = null;
        tasks = null;
        taskCursor = null;
        seekTasks = 0;
        visitedTasks = 0;
        leavePattern();
    }

    /**
     * Each pass of the loop either picks a pattern, builds a prototype for it, or tries one
     * provider. Every step spends work units from the allowance, and running out returns with the
     * pattern field kept, so the next tick resumes on the same pattern. The local prototype and
     * native flag are lost and rebuilt then.
     */
    private void tick(
            EcoOmniPlanCpuAccess host,
            OmniDispatchAllowance allowance,
            CraftingService crafting,
            IEnergyService energy,
            Level level,
            UUID currentJob) {
        var liveTasks = host.ecoOmni$tasks();
        // The counters index into the old map, so a new job or a new map instance invalidates all
        // selection state.
        if (!currentJob.equals(jobId) || liveTasks != tasks) {
            resetSelection();
            jobId = currentJob;
            tasks = liveTasks;
        }

        var power = host.omniDispatch$dispatchEnergy();
        boolean batching = ModConfig.OMNI_BATCH_DISPATCH_ENABLED.get();
        // unit is the prototype reused across providers until one accepts. nativeSingle is null
        // until it is decided for the current pattern. Virtual-completion patterns never build a
        // prototype.
        OmniCapacityDispatcher.Prototype unit = null;
        Boolean nativeSingle = null;
        boolean virtualCompletion = false;
        while (!clearPending && allowance.remainingCopies() > 0L && !host.omniDispatch$stopped()
                && currentJob.equals(host.omniDispatch$jobId())) {
            // Taking the next candidate costs one work unit, and each candidate skipped during a
            // rebase costs one as well.
            if (pattern == null) {
                if (!allowance.tryWork()) {
                    return;
                }
                // Rebuilt after a reset, a rebase or an exhausted pass; seekTasks then skips the
                // candidates already handled.
                if (taskCursor == null) {
                    taskCursor = host.ecoOmni$candidates(tasks).iterator();
                }

                try {
                    // The pass over the candidates is complete: the next tick starts again from
                    // the front, and this tick ends.
                    if (!taskCursor.hasNext()) {
                        taskCursor = null;
                        seekTasks = 0;
                        visitedTasks = 0;
                        return;
                    }

                    var candidate = taskCursor.next().getKey();
                    if (seekTasks > 0) {
                        seekTasks--;
                        continue;
                    }

                    visitedTasks++;
                    pattern = candidate;
                    nativeSingle = null;
                } catch (ConcurrentModificationException changed) {
                    rebaseTasks();
                    continue;
                }
            }

            // Choosing a provider costs two work units.
            if (!allowance.tryWork() || !allowance.tryWork()) {
                return;
            }

            try {
                // nativeSingle is null right after a pattern is chosen or at the start of a tick,
                // so the native checks and the first cursor refresh run once per pattern. After
                // that the cursor is refreshed only when its provider generation has gone stale.
                if (nativeSingle == null) {
                    virtualCompletion = AelisCpuExecutionApi.needsNativeCompletion(pattern);
                    nativeSingle = virtualCompletion || OmniNativeSinglePatterns.requiresNative(host, pattern);
                    providers.refresh(crafting, pattern);
                } else if (!providers.currentGeneration()) {
                    providers.refresh(crafting, pattern);
                }

                // Every provider for this pattern has been tried, so move on to the next
                // candidate.
                if (!providers.hasNext()) {
                    unit = null;
                    leavePattern();
                    continue;
                }
            } catch (RuntimeException | LinkageError failure) {
                // A concurrent modification only means the provider set changed while it was being
                // read, so it is not logged; the pattern is dropped either way.
                if (!(failure instanceof ConcurrentModificationException)) {
                    RateLimitedLog.warn("Could not select an Omni dispatch provider", failure);
                }
                unit = null;
                leavePattern();
                continue;
            }

            // A prototype is built only when none is held and the pattern is not completed
            // virtually. Ordinary patterns qualify, and so do native-single patterns when batching
            // is on and the host is a Thunderbolt target. Building one costs two more work units.
            if (unit == null && !virtualCompletion
                    && (!nativeSingle || (batching && host instanceof OmniCapacityTarget.Thunderbolt))) {
                if (!allowance.tryWork() || !allowance.tryWork()) {
                    return;
                }
                try {
                    unit = extract(
                            host,
                            pattern,
                            allowance.remainingCopies(),
                            batching,
                            power,
                            energy,
                            level);
                } catch (RuntimeException | LinkageError failure) {
                    RateLimitedLog.warn("Could not obtain an Omni dispatch prototype", failure);
                }

                // Native-single patterns can still go through tryNativeSingle without a prototype;
                // other patterns have nothing left to dispatch.
                if (unit == null && !nativeSingle) {
                    leavePattern();
                    continue;
                }
            }

            ICraftingProvider provider;
            try {
                // A stale provider generation invalidates the prototype; the next pass refreshes
                // the cursor and builds a new one.
                if (!providers.currentGeneration()) {
                    unit = null;
                    continue;
                }

                provider = providers.next();
            } catch (ConcurrentModificationException changed) {
                unit = null;
                leavePattern();
                continue;
            }

            // The loop goes round again, and the hasNext check decides whether this pattern is
            // exhausted.
            if (provider == null) {
                continue;
            }

            // Only the first meeting with a provider in this tick dispatches; a repeat falls
            // through and the loop moves on.
            if (visitedProviders.computeIfAbsent(pattern, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
                    .add(provider)) {
                // attempt returns null to ask for the native single path instead, and zero when
                // nothing was taken; without a prototype only the native single path is tried.
                var dispatched = unit == null
                        ? null
                        : attempt(
                                host,
                                allowance,
                                provider,
                                unit,
                                batching,
                                nativeSingle,
                                power,
                                crafting,
                                energy,
                                level);
                boolean accepted = dispatched == null
                        ? tryNativeSingle(
                                host,
                                allowance,
                                pattern,
                                provider,
                                crafting,
                                energy,
                                level)
                        : dispatched.signum() > 0;
                // A dispatch can trigger a clear or end the job, which leaves the selection state
                // invalid, so this tick stops.
                if (clearPending || !currentJob.equals(host.omniDispatch$jobId())) {
                    return;
                }
                if (!accepted) {
                    continue;
                }

                // Accepted crafts change the remaining work and the stock, so the prototype must
                // be rebuilt before the next provider is tried.
                unit = null;
                // On managed hosts each acceptance restarts the candidate iteration from the
                // front.
                if (host.ecoOmni$managed()) {
                    taskCursor = null;
                    seekTasks = 0;
                    visitedTasks = 0;
                    leavePattern();
                    continue;
                }

                // The finished task left the map, so the cursor is stale and the finished task no
                // longer counts among those to skip. For example, with 3 visited and the third one
                // finished, the rebuilt cursor skips 2.
                if (!tasks.containsKey(pattern)) {
                    visitedTasks--;
                    rebaseTasks();
                    leavePattern();
                }
            }
        }
    }

    private void leavePattern() {
        pattern = null;
        providers.clear();
    }

    // Restarts the candidate iteration, skipping the tasks that were already visited.
    private void rebaseTasks() {
        taskCursor = null;
        // Clamped to the map size, so a map that shrank cannot demand more skips than it has
        // tasks.
        visitedTasks = Math.min(visitedTasks, tasks.size());
        seekTasks = visitedTasks;
    }

    /**
     * Falls back to a one-craft native push: a busy provider or an empty single allowance declines
     * without pushing, and the push runs under the send queue's single guard. A positive native
     * result counts as accepted.
     */
    static boolean tryNativeSingle(
            OmniCpuDispatchHost host,
            OmniDispatchAllowance allowance,
            IPatternDetails pattern,
            ICraftingProvider provider,
            CraftingService crafting,
            IEnergyService energy,
            Level level) {
        try {
            if (provider.isBusy()) {
                return false;
            }
        } catch (RuntimeException | LinkageError failure) {
            RateLimitedLog.warn("Could not check an Omni single provider's availability", failure);
            return false;
        }

        if (!allowance.trySingle()) {
            return false;
        }

        return PatternProviderSendQueue.withSingleGuard(provider, crafting, () -> host.omniDispatch$executeNativeSingle(
                pattern,
                provider,
                crafting,
                energy,
                level) > 0);
    }

    /**
     * Previews one craft of the pattern against a non-destructive stock view and derives the batch
     * size the tasks, the stock, the cycle rules, the host and the energy all permit. Returns null
     * whenever a limit reaches zero or the preview fails, which makes the caller drop or retry the
     * pattern.
     */
    private static Prototype extract(
            EcoOmniPlanCpuAccess host,
            IPatternDetails pattern,
            long copies,
            boolean batching,
            OmniCpuDispatchLedger.Energy power,
            IEnergyService energy,
            Level level) {
        // Starts from the host's remaining crafts, capped at one without batching and at the
        // allowance's copies; Long.MAX_VALUE copies means no copy cap.
        var maximum = host.omniDispatch$remaining(pattern);
        if (!batching) {
            maximum = maximum.min(BigInteger.ONE);
        }
        if (copies != Long.MAX_VALUE) {
            maximum = maximum.min(BigInteger.valueOf(copies));
        }
        if (maximum.signum() <= 0) {
            return null;
        }

        // The preview stack is a PreviewInventory over the physical stock, wrapped by the exact
        // state when there is one, then guarded by the host; a null guard means this pattern
        // cannot be previewed now.
        var state = host.ecoOmni$exactState();
        Set<AEKey> infinite = state == null ? Set.of() : state.infiniteKeys();
        ICraftingInventory preview = new PreviewInventory(host);
        if (state != null) {
            preview = state.wrap(preview);
        }
        preview = host.ecoOmni$guard(pattern, preview);
        if (preview == null) {
            return null;
        }

        var runtime = AelisCycleExecutionApi.currentRuntime();
        // The cycle context can wrap the preview inventory once more and may impose its own
        // crafting limits; a null inventory from it aborts the prototype.
        var cycle = AelisBatchExecutionContext.acquire(runtime, pattern.getDefinition(), preview);
        var guarded = cycle.inventory();
        if (guarded == null) {
            return null;
        }

        var outputs = new KeyCounter();
        var remainders = new KeyCounter();
        // Simulates one craft against the guarded preview, filling outputs and remainders for a
        // single craft and returning the inputs per slot; the host hook may replace the AE2 helper
        // passed as the fallback.
        var inputs = host.ecoOmni$previewExtract(
                pattern,
                guarded,
                level,
                outputs,
                remainders,
                () -> CraftingCpuHelper.extractPatternInputs(pattern, guarded, level, outputs, remainders));
        if (inputs == null) {
            return null;
        }
        // Zero entries are removed because totals rejects non-positive amounts and must see only
        // real per-craft quantities.
        for (var slot : inputs) {
            slot.removeZeros();
        }
        outputs.removeZeros();
        remainders.removeZeros();

        var unitInputs = inputs.length == 0
                ? Map.<AEKey, BigInteger>of()
                : OmniExactInputReservation.unitInputs(inputs, Set.of());
        var unitOutputs = totals(outputs);
        // A pattern that yields nothing cannot be accounted for, so no prototype is built.
        if (unitOutputs.isEmpty()) {
            return null;
        }
        var unitRemainders = totals(remainders);

        // The reusable bound is taken before stock limits apply, and only for unmanaged hosts
        // without cycle protection. At zero, prepareMolecular passes an upper bound of zero to
        // prepareReusable, which then returns no admission.
        long reusableMaximum = 0L;
        if (!host.ecoOmni$managed() && !cycle.hasCycleProtection()) {
            reusableMaximum = maximum.min(LONG_MAX).longValueExact();
        }

        // Each finite input caps crafts by floor division of its physical stock, for example 100
        // available at 3 per craft allows 33; infinite keys impose no cap.
        for (var input : unitInputs.entrySet()) {
            if (infinite.contains(input.getKey())) {
                continue;
            }
            var available = host.ecoOmni$physicalAmount(input.getKey());
            maximum = maximum.min(available.divide(input.getValue()));
        }

        // The guarded preview has already taken one craft's inputs. So the simulated remainder
        // plus one unit, divided by the unit, counts crafts including that first one: 7 left at 3
        // per craft gives (7 + 3) / 3 = 3.
        if (cycle.hasCycleProtection()) {
            maximum = maximum.min(BigInteger.valueOf(cycle.maximumCrafts()));
            for (var input : unitInputs.entrySet()) {
                long stillAvailable = guarded.extract(input.getKey(), Long.MAX_VALUE, Actionable.SIMULATE);
                maximum = maximum.min(BigInteger.valueOf(stillAvailable)
                        .add(input.getValue())
                        .divide(input.getValue()));
            }
        }

        maximum = host.ecoOmni$limit(pattern, maximum);
        if (maximum.signum() <= 0) {
            return null;
        }

        double cost = CraftingCpuHelper.calculatePatternPower(inputs);
        // A cost that is not finite, or is negative, cannot be reserved against the energy ledger.
        if (!Double.isFinite(cost) || cost < 0.0D) {
            return null;
        }
        // new BigDecimal(double) keeps the exact binary value of the cost, so scaling it by the
        // craft count loses nothing.
        var unitPower = cost == 0.0D ? BigDecimal.ZERO : new BigDecimal(cost);
        var longMaximum = longLimit(unitInputs, unitOutputs, unitRemainders);
        boolean exact = host.omniDispatch$exactOrder();
        // Cycle-protected dispatch later converts the count to a long for beginDispatch, so here
        // the whole maximum must stay within long range.
        if (cycle.hasCycleProtection()) {
            maximum = maximum.min(longMaximum);
        }
        if (maximum.signum() <= 0) {
            return null;
        }

        // The energy ledger lowers the maximum to what the available energy can pay for at
        // unitPower per craft.
        maximum = power.maximum(energy, unitPower, maximum);
        if (maximum.signum() <= 0) {
            return null;
        }

        // maximum may exceed the long range for paths that handle BigInteger amounts, while
        // longMaximum is the long-safe part used for ordinary requests.
        return new Prototype(
                pattern,
                inputs,
                outputs,
                remainders,
                unitInputs,
                unitOutputs,
                unitRemainders,
                infinite,
                maximum,
                maximum.min(longMaximum),
                unitPower,
                exact,
                cycle,
                runtime,
                reusableMaximum,
                guarded);
    }

    @Nullable
    private BigInteger attempt(
            EcoOmniPlanCpuAccess host,
            OmniDispatchAllowance allowance,
            ICraftingProvider provider,
            Prototype unit,
            boolean batching,
            boolean nativeSingle,
            OmniCpuDispatchLedger.Energy power,
            CraftingService crafting,
            IEnergyService energy,
            Level level) {
        OmniCapacityAdmission admission = null;
        BigInteger count;
        boolean partial;
        try {
            if (provider.isBusy()) {
                return BigInteger.ZERO;
            }

            // Providers that require serial dispatch skip batch admissions entirely; preparation
            // runs inside the host's provider scope.
            if (batching && !MolecularBatchCraftingProvider.requiresSerialDispatch(provider)) {
                admission = host.ecoOmni$withProviderScope(
                        () -> prepare(host, provider, unit, crafting, energy, level, nativeSingle));
            }

            // Without an admission, native-single patterns defer to tryNativeSingle, while other
            // patterns push exactly one craft under the single allowance.
            if (admission == null) {
                if (nativeSingle) {
                    return null;
                }
                if (!allowance.trySingle()) {
                    return BigInteger.ZERO;
                }
                count = BigInteger.ONE;
                partial = false;
            } else {
                count = admission.maximumCrafts();
                // Reusable admissions are bounded by the prototype's reusable limit and all others
                // by its full maximum; any count outside 0..bound is treated as a provider fault.
                var bound = admission instanceof OmniCapacityDispatcher.ReusableAdmission
                        ? BigInteger.valueOf(unit.reusableMaximum())
                        : unit.maximum();
                if (count == null || count.signum() < 0 || count.compareTo(bound) > 0) {
                    throw new IllegalStateException("Invalid provider capacity");
                }
                partial = admission.acceptsPartial();
            }
        } catch (RuntimeException | LinkageError failure) {
            closeAdmission(admission);
            RateLimitedLog.warn("Omni provider capacity preparation failed", failure);
            return BigInteger.ZERO;
        } catch (Error fatal) {
            closeAdmission(admission);
            throw fatal;
        }

        BigInteger accepted;
        try {
            // A zero capacity skips transact, yet the finally still closes the admission.
            if (count.signum() == 0) {
                return BigInteger.ZERO;
            }
            accepted = transact(host, allowance, provider, unit, admission, count, partial, power, crafting, energy);
        } finally {
            closeAdmission(admission);
        }

        // An admission that allows it hands a rejected batch to the native single path, provided
        // two work units can still be spent; the work units are taken only when the earlier
        // conditions hold.
        if (accepted.signum() == 0 && admission != null && admission.allowsNativeSingleAfterRejection()
                && !host.omniDispatch$stopped() && allowance.tryWork() && allowance.tryWork()) {
            return null;
        }

        // A public adapter rejection that did not report a capacity change retries the same
        // provider as a plain one-craft push, with batching and native handling turned off.
        if (accepted.signum() == 0 && admission instanceof OmniCapacityDispatcher.PublicAdmission api
                && api.permitsSingle() && !host.omniDispatch$stopped()
                && allowance.tryWork() && allowance.tryWork()) {
            accepted = attempt(host, allowance, provider, unit, false, false, power, crafting, energy, level);
        } else if (accepted.signum() > 0) {
            // Outputs are flushed only after a committed acceptance, once the CPU accounting is in
            // place.
            flushOutputs(provider);
        }
        return accepted;
    }

    /**
     * Tries the admission paths in a fixed order and returns the first non-null one. UNAVAILABLE
     * also ends the search for this provider, while null falls through to the next path, ending
     * with the host batch and then the Thunderbolt host.
     */
    private OmniCapacityAdmission prepare(
            EcoOmniPlanCpuAccess host,
            ICraftingProvider provider,
            Prototype unit,
            CraftingService crafting,
            IEnergyService energy,
            Level level,
            boolean nativeSingle) {
        // The shared request is bounded by longMaximum, so paths that carry long amounts never see
        // a count they cannot represent.
        var request = unit.request(
                jobId,
                provider,
                unit.longMaximum(),
                level);
        if (nativeSingle) {
            return prepareThunderbolt(host, request, true);
        }

        // Exact BigInteger dispatch comes first when the pattern has no inputs or the batch needs
        // more than long range: with maximum 2^70 and longMaximum 2^62, needsWideAmounts is true.
        // Otherwise the BigInteger path is tried only after the long-based paths; either way it
        // applies only when the pattern returns no remainders.
        boolean hasInputs = !unit.inputTotals().isEmpty();
        boolean consumptive = unit.remainders().isEmpty();
        boolean needsWideAmounts = unit.maximum().compareTo(unit.longMaximum()) > 0;
        boolean preferExact = !hasInputs || needsWideAmounts;
        if (consumptive && preferExact) {
            var exact = prepareBigInteger(host, provider, unit);
            if (exact != null) {
                return exact;
            }
        }

        // Patterns managed externally by smart doubling skip the long-based adapters and go
        // straight to the later paths.
        if (hasInputs && !OmniNativeSmartDoubling.isExternallyManaged(unit.pattern())) {
            // The public adapter and MegaCells decompression are only worth trying for batches of
            // more than one consumptive craft.
            if (consumptive && request.maximumCrafts().compareTo(BigInteger.ONE) > 0) {
                var api = preparePublic(request, unit.outputTotals());
                if (api != null) {
                    return api;
                }

                var decompression = MegaCellsDecompression.prepare(request, host);
                if (decompression != null) {
                    return decompression;
                }
            }

            if (provider instanceof MolecularBatchCraftingProvider molecular
                    && molecular.molecularmanipulator$supportsBatching(unit.pattern())) {
                var prepared = prepareMolecular(request, unit, molecular, host.omniDispatch$dispatchEnergy(), energy);
                if (prepared != null) {
                    return prepared;
                }
            }

            if (consumptive && request.maximumCrafts().signum() > 0
                    && provider instanceof OmniCapacityTarget target) {
                var prepared = target.omniDispatch$prepareTarget(request, crafting);
                if (prepared != null) {
                    return prepared;
                }
            }
        }

        if (consumptive && !preferExact) {
            var exact = prepareBigInteger(host, provider, unit);
            if (exact != null) {
                return exact;
            }
        }

        // The host batch receives the full maximum when it exceeds longMaximum; otherwise it
        // reuses the long-bounded request.
        var ecoRequest = unit.maximum().equals(unit.longMaximum())
                ? request
                : unit.request(
                        jobId,
                        provider,
                        unit.maximum(),
                        level);
        var eco = host.ecoOmni$prepareBatch(ecoRequest);
        if (eco != null) {
            return eco;
        }
        return prepareThunderbolt(host, request, false);
    }

    @Nullable
    private static OmniCapacityAdmission prepareThunderbolt(
            EcoOmniPlanCpuAccess host,
            OmniCapacityRequest request,
            boolean lightningOnly) {
        return request.maximumCrafts().signum() > 0 && host instanceof OmniCapacityTarget.Thunderbolt thunderbolt
                ? thunderbolt.omniDispatch$prepareThunderbolt(request, lightningOnly)
                : null;
    }

    /**
     * Builds a batch admission for a molecular machine. Patterns whose remainders keep state, or
     * whose tool-like inputs could be shared across a batch, go through the reusable search and
     * its validation; the rest get a fixed scaled batch bounded by the machine's buffer limit. A
     * limit of zero means UNAVAILABLE, and null hands off to the next path.
     */
    private static OmniCapacityAdmission prepareMolecular(
            OmniCapacityRequest request,
            Prototype unit,
            MolecularBatchCraftingProvider machine,
            OmniCpuDispatchLedger.Energy power,
            IEnergyService energy) {
        boolean returnsItems = !unit.remainders().isEmpty();
        if (returnsItems && !machine.molecularmanipulator$supportsReusableBatching(unit.pattern())) {
            return null;
        }

        // The machine's batch limit for the pattern's outputs; zero or less means it cannot buffer
        // a batch right now.
        long limit = machine.molecularmanipulator$getBatchLimit(unit.pattern(), unit.outputs());
        if (limit <= 0L) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }
        long reusableLimit = Math.min(limit, unit.reusableMaximum());

        boolean statefulReturns = returnsItems && hasStatefulReturn(unit);
        // The tool pool is checked only when nothing is returned and reusable batches above one
        // craft could exceed the plain request. The machine must also support reusable batching,
        // and at least one input must be a deterministic damage candidate.
        boolean checkToolPool = !returnsItems
                && reusableLimit > 1L
                && request.maximumCrafts().compareTo(BigInteger.valueOf(reusableLimit)) < 0
                && machine.molecularmanipulator$supportsReusableBatching(unit.pattern())
                && unit.inputTotals().keySet().stream().anyMatch(
                        MolecularReusableInputAdapters::isDeterministicDamageCandidate);
        if (statefulReturns || checkToolPool) {
            var reusable = prepareReusable(
                    request,
                    unit,
                    machine,
                    power,
                    energy,
                    reusableLimit);
            if (reusable != null) {
                // READY uses the reusable plan, PENDING blocks this provider for now, and REJECTED
                // drops the molecular path.
                return switch (machine.molecularmanipulator$validateReusableBatch(
                        unit.pattern(),
                        reusable.extraction().reusablePlan(),
                        request.jobId())) {
                    case READY -> reusable;
                    case PENDING -> OmniCapacityAdmission.UNAVAILABLE;
                    case REJECTED -> null;
                };
            }
            // When remainders keep state, no plain batch is safe without a reusable plan, so the
            // molecular path gives up.
            if (statefulReturns) {
                return null;
            }
        }

        if (request.maximumCrafts().signum() == 0) {
            return null;
        }

        // Outputs and remainders both occupy the machine's buffer, so the limit is recomputed
        // against their sum.
        if (returnsItems) {
            var queued = new KeyCounter();
            queued.addAll(unit.outputs());
            queued.addAll(unit.remainders());
            limit = machine.molecularmanipulator$getBatchLimit(unit.pattern(), queued);
            if (limit <= 0L) {
                return OmniCapacityAdmission.UNAVAILABLE;
            }
        }

        // The admission is not partial: each submit pushes the whole scaled delivery and returns
        // either all the crafts or zero.
        return admission(
                request.maximumCrafts().min(BigInteger.valueOf(limit)),
                false,
                crafts -> {
                    long copies = crafts.longValueExact();
                    var delivery = scale(unit.inputs(), copies);
                    if (returnsItems) {
                        var expected = new KeyCounter();
                        // Expected remainders are the per-craft totals times the batch;
                        // longValueExact throws if the product leaves long range.
                        unit.remainderTotals().forEach((key, amount) -> expected.set(
                                key,
                                amount.multiply(crafts).longValueExact()));
                        // A batch context is opened only for more than one copy, while the
                        // remainder context is always opened; try-with-resources closes both right
                        // after the push.
                        try (var batch = copies > 1L
                            ? MolecularBatchDispatchContext.open(
                                request.jobId(),
                                unit.pattern(),
                                delivery,
                                unit.inputs(),
                                copies,
                                null)
                            : null;
                                var returns = MolecularRemainderContext.open(unit.pattern(), delivery, expected)) {
                            return request.provider().pushPattern(unit.pattern(), delivery)
                                    ? crafts
                                    : BigInteger.ZERO;
                        }
                    }

                    try (var batch = MolecularBatchDispatchContext.openFixed(
                            request.jobId(),
                            unit.pattern(),
                            delivery,
                            unit.inputs(),
                            copies,
                            unit.outputs())) {
                        return request.provider().pushPattern(unit.pattern(), delivery)
                                ? crafts
                                : BigInteger.ZERO;
                    }
                });
    }

    /**
     * True when some extracted input comes back as a remainder that is not a different item, so
     * its state may change between crafts. A returned non-item key, or the same item, counts; an
     * item that turns into a different item does not.
     */
    private static boolean hasStatefulReturn(Prototype unit) {
        var slots = unit.pattern().getInputs();
        for (int slot = 0; slot < slots.length; slot++) {
            for (var input : unit.inputs()[slot]) {
                var key = input.getKey();
                var returned = slots[slot].getRemainingKey(key);
                if (returned != null && (!(key instanceof AEItemKey before)
                        || !(returned instanceof AEItemKey after)
                        || before.getItem() == after.getItem())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Searches for the largest reusable batch whose results and refunds the machine can still buffer.
    private static ReusableAdmission prepareReusable(
            OmniCapacityRequest request,
            Prototype unit,
            MolecularBatchCraftingProvider machine,
            OmniCpuDispatchLedger.Energy power,
            IEnergyService energy,
            long upper) {
        // Binary search over craft counts, starting with the full upper bound. A fit at the
        // offered count, or one where the extractor itself capped the crafts, returns at once.
        // Example with upper 64: if 64 does not fit, upper becomes 63 and the offer becomes 2 + 61
        // / 2 = 32; if 32 fits, the offer becomes 33 + 30 / 2 = 48.
        long lower = 2L;
        long offered = upper;
        ReusableAdmission best = null;
        while (lower <= upper) {
            var outputs = new KeyCounter();
            outputs.addAll(unit.outputs());
            var returns = new KeyCounter();
            returns.addAll(unit.remainders());

            // The cost check accepts only finite, non-negative costs that the energy ledger can
            // fund for a single batch.
            var extraction = MolecularBatchCraftingExtractor.previewReusable(
                    unit.pattern(),
                    unit.afterFirst(),
                    cost -> Double.isFinite(cost) && cost >= 0.0D
                            && power.maximum(energy, new BigDecimal(cost), BigInteger.ONE).signum() > 0,
                    request.level(),
                    unit.inputs(),
                    outputs,
                    returns,
                    offered);
            if (extraction == null || extraction.reusablePlan() == null) {
                break;
            }

            long crafts = extraction.craftCount();
            var receipt = new OmniCpuDispatchReceipt(
                    request.jobId(),
                    unit.pattern(),
                    BigInteger.valueOf(crafts),
                    OmniExactInputReservation.unitInputs(extraction.inputs(), Set.of()),
                    totals(outputs),
                    totals(returns),
                    unit.exact(),
                    false);
            // The batch qualifies only when its finished outputs and its input refund both fit in
            // long amounts and in the machine's buffers.
            var finished = bufferContents(receipt.waiting());
            var refund = bufferContents(receipt.inputs());
            if (finished != null && refund != null
                    && machine.molecularmanipulator$getBatchLimit(unit.pattern(), finished) > 0L
                    && machine.molecularmanipulator$canBufferRefund(unit.pattern(), refund)) {
                var cost = new BigDecimal(CraftingCpuHelper.calculatePatternPower(extraction.inputs()));
                best = new ReusableAdmission(request.provider(), extraction, receipt, returns, cost);
                if (offered == upper || crafts < offered) {
                    return best;
                }
                lower = crafts + 1L;
            } else {
                // Searching below the reported crafts rather than below the offer also shrinks the
                // range when the extractor returned fewer crafts than offered.
                upper = crafts - 1L;
            }
            offered = lower + ((upper - lower) / 2L);
        }
        return best;
    }

    @Nullable
    private static KeyCounter bufferContents(Map<AEKey, BigInteger> amounts) {
        var result = new KeyCounter();
        for (var entry : amounts.entrySet()) {
            if (entry.getValue().bitLength() > 63) {
                return null;
            }
            result.set(entry.getKey(), entry.getValue().longValueExact());
        }
        return result;
    }

    /**
     * Admission for a reusable batch already previewed in full: its receipt, input list and cost
     * cover the whole batch, so transact charges its cost once rather than per craft.
     */
    private record ReusableAdmission(
            ICraftingProvider provider,
            MolecularBatchCraftingExtractor.BatchExtraction extraction,
            OmniCpuDispatchReceipt receipt,
            KeyCounter remainders,
            BigDecimal cost) implements OmniCapacityAdmission {
        @Override
        public BigInteger maximumCrafts() {
            return receipt.crafts();
        }

        @Override
        public boolean acceptsPartial() {
            return false;
        }

        @Override
        public BigInteger submit(BigInteger crafts) {
            var inputs = extraction.inputs();
            try (var batch = MolecularBatchDispatchContext.openVerifiedReusable(
                    receipt.jobId(),
                    receipt.pattern(),
                    inputs,
                    extraction.firstInputs(),
                    extraction.craftCount(),
                    extraction.reusablePlan());
                    var returns = MolecularRemainderContext.open(receipt.pattern(), inputs, remainders)) {
                return provider.pushPattern(receipt.pattern(), inputs) ? crafts : BigInteger.ZERO;
            }
        }
    }

    /**
     * Probes a registered public batch adapter with the per-slot unit inputs. A capacity of zero
     * means UNAVAILABLE and a capacity of one means null, leaving a single craft to the other
     * paths. The prepared adapter admission is closed on every path that does not return it
     * wrapped.
     */
    private static OmniCapacityAdmission preparePublic(
            OmniCapacityRequest request,
            Map<AEKey, BigInteger> outputs) {
        var provider = OmniBatchProviderAdapterRegistry.resolve(request.provider(), request.pattern());
        if (provider == null) {
            return null;
        }

        var inputs = new ArrayList<OmniBatchProbe.Input>();
        for (int slot = 0; slot < request.unitInputs().length; slot++) {
            for (var input : request.unitInputs()[slot]) {
                inputs.add(new OmniBatchProbe.Input(slot, input.getKey(), input.getLongValue()));
            }
        }

        // The request is bounded by longMaximum, so its count always fits in a long here.
        long publicLimit = request.maximumCrafts().longValueExact();
        var prepared = provider.prepareOmniBatch(new OmniBatchProbe(request.pattern(), inputs, publicLimit));
        if (prepared == null) {
            return null;
        }

        boolean keep = false;
        try {
            long capacity = prepared.maxCrafts();
            if (capacity < 0L) {
                throw new IllegalStateException("Negative Omni batch capacity");
            }
            if (capacity < 2L) {
                return capacity == 0L ? OmniCapacityAdmission.UNAVAILABLE : null;
            }

            var count = BigInteger.valueOf(Math.min(publicLimit, capacity));
            var admission = new PublicAdmission(request, prepared, inputs, outputs, count);
            keep = true;
            return admission;
        } finally {
            if (!keep) {
                prepared.close();
            }
        }
    }

    /**
     * Wraps a prepared public adapter admission, builds the batch delivery at submit time, and
     * records whether a rejection still leaves room for a single-craft retry.
     */
    private static final class PublicAdmission implements OmniCapacityAdmission {
        private final OmniCapacityRequest request;
        private final OmniBatchAdmission prepared;
        private final List<OmniBatchProbe.Input> inputs;
        private final Map<AEKey, BigInteger> outputs;
        private final BigInteger maximum;
        private boolean permitsSingle;

        PublicAdmission(
                OmniCapacityRequest request,
                OmniBatchAdmission prepared,
                List<OmniBatchProbe.Input> inputs,
                Map<AEKey, BigInteger> outputs,
                BigInteger maximum) {
            this.request = request;
            this.prepared = prepared;
            this.inputs = inputs;
            this.outputs = outputs;
            this.maximum = maximum;
        }

        boolean permitsSingle() {
            return permitsSingle;
        }

        @Override
        public BigInteger maximumCrafts() {
            return maximum;
        }

        @Override
        public boolean acceptsPartial() {
            return false;
        }

        @Override
        public BigInteger submit(BigInteger crafts) {
            long copies = crafts.longValueExact();
            var deliveredInputs = new ArrayList<OmniBatchRequest.Input>(inputs.size());
            for (var input : inputs) {
                deliveredInputs.add(new OmniBatchRequest.Input(
                        input.slot(),
                        input.key(),
                        Math.multiplyExact(input.amount(), copies)));
            }

            var deliveredOutputs = new ArrayList<GenericStack>(outputs.size());
            outputs.forEach((key, amount) -> deliveredOutputs.add(new GenericStack(
                    key,
                    amount.multiply(crafts).longValueExact())));
            var delivery = new MolecularOmniBatchDelivery(new OmniBatchRequest(
                    UUID.randomUUID(),
                    request.jobId(),
                    request.pattern(),
                    copies,
                    deliveredInputs,
                    deliveredOutputs));
            try {
                prepared.commit(delivery);
                // A commit that neither accepted nor rejected violates the adapter contract and is
                // treated as a failure.
                if (!delivery.accepted() && delivery.rejection() == null) {
                    throw new IllegalStateException(
                            "Omni batch provider returned without accepting or rejecting");
                }
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                // Once the delivery has reached a terminal state, the adapter owns the outcome, so
                // a later exception is only logged; before that the exception propagates.
                if (delivery.accepted() || delivery.rejection() != null) {
                    RateLimitedLog.warn(
                            "Omni batch provider failed after reporting its terminal ownership",
                            failure);
                } else {
                    throw failure;
                }
            } finally {
                // The delivery is sealed whatever happens, so the adapter cannot change its
                // outcome afterwards.
                delivery.seal();
            }

            if (delivery.accepted()) {
                return crafts;
            }
            var rejection = delivery.rejection();
            // Reaching here means a rejection was recorded; a capacity change rules out the
            // single-craft retry, while any other reason allows it.
            permitsSingle = rejection.reason() != OmniBatchDelivery.RejectReason.CAPACITY_CHANGED;
            return BigInteger.ZERO;
        }

        @Override
        public void close() {
            prepared.close();
        }
    }

    @Nullable
    private static OmniCapacityAdmission prepareBigInteger(
            EcoOmniPlanCpuAccess host,
            ICraftingProvider provider,
            Prototype unit) {
        var exact = OmniBigIntegerProviderAdapterRegistry.resolve(provider, unit.pattern());
        if (exact == null) {
            return null;
        }
        if (!exact.usesNativeBigIntegerBatch() && (!unit.exact() || unit.inputTotals().isEmpty()
                || !unit.infinite().containsAll(unit.inputTotals().keySet()))) {
            return null;
        }

        var unitInputs = scale(unit.inputs(), 1L);
        var maximum = exact.getMaximumBigIntegerCrafts(unit.pattern(), unitInputs, unit.maximum());
        // A null or zero capacity means UNAVAILABLE; a negative capacity, or one above the
        // prototype's maximum, is a provider fault.
        if (maximum == null || maximum.signum() == 0) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }
        if (maximum.signum() < 0 || maximum.compareTo(unit.maximum()) > 0) {
            throw new IllegalStateException("Invalid BigInteger capacity");
        }

        return admission(maximum, true, crafts -> {
            var token = host.omniDispatch$bigIntegerToken(unit.outputTotals());
            // A refused push cancels the token with nothing accepted, so the host does not keep
            // waiting for those outputs.
            if (!exact.pushBigIntegerCraftingPattern(
                    unit.pattern(),
                    crafts,
                    scale(unit.inputs(), 1L),
                    token)) {
                if (token != null) {
                    token.onCancelled(BigInteger.ZERO);
                }
                return BigInteger.ZERO;
            }
            // The adapter may report fewer crafts than asked; without a report the whole request
            // counts, and the token is confirmed only for a count within 1..crafts.
            var reported = exact.lastAcceptedBigIntegerCrafts();
            var accepted = reported == null ? crafts : reported;
            if (token != null && accepted.signum() > 0 && accepted.compareTo(crafts) <= 0) {
                token.confirmAccepted(accepted);
            }
            return accepted;
        });
    }

    /**
     * Runs one dispatch as an ownership transaction: reserve finite materials, stage the CPU
     * accounting, reserve energy, recheck the job, open the cycle dispatch and submit. Every
     * reservation is then committed in full, committed for the accepted part, or refunded. A
     * failure after submission commits instead of refunding and pauses the host.
     */
    private BigInteger transact(
            EcoOmniPlanCpuAccess host,
            OmniDispatchAllowance allowance,
            ICraftingProvider provider,
            Prototype unit,
            OmniCapacityAdmission admission,
            BigInteger count,
            boolean partial,
            OmniCpuDispatchLedger.Energy power,
            CraftingService crafting,
            IEnergyService energy) {
        var reusable = admission instanceof ReusableAdmission prepared ? prepared : null;
        boolean defersWaiting = admission != null && admission.defersWaiting();
        // A reusable admission brings its own whole-batch receipt; other admissions derive one
        // from the unit totals times the count.
        var receipt = reusable == null
                ? unit.receipt(jobId, count, defersWaiting)
                : reusable.receipt();
        // Infinite inputs are never reserved, so a batch made only of infinite inputs skips the
        // material lease.
        var finite = finite(receipt.inputs(), unit.infinite());
        OmniCpuDispatchHost.Lease materials = null;
        OmniCpuDispatchHost.Accounting accounting = null;
        OmniCpuDispatchLedger.Energy.Reservation paid = null;
        AelisBatchExecutionContext.Dispatch cycleDispatch = null;
        AelisCycleRuntimeController.State cycleBefore = null;
        boolean submitted = false;
        try {
            if (!finite.isEmpty()) {
                materials = host.omniDispatch$reserveExact(finite);
                if (materials == null) {
                    return BigInteger.ZERO;
                }
            }

            accounting = host.omniDispatch$stage(receipt);
            // Staging can refuse the receipt; the materials are then refunded and the host is
            // marked dirty before giving up.
            if (accounting == null) {
                submitted = false;
                if (materials != null) {
                    materials.refund();
                }
                host.omniDispatch$markDirty();
                return BigInteger.ZERO;
            }
            host.omniDispatch$markDirty();

            // Energy is reserved at the unit cost times the count, or once at the reusable batch's
            // total cost.
            paid = reusable == null
                    ? power.reserve(energy, unit.power(), count)
                    : power.reserve(energy, reusable.cost(), BigInteger.ONE);
            // The provider set, the stop flag or the job may have changed while reserving, so
            // everything is rolled back before any submission.
            if (paid == null || !providers.currentGeneration() || host.omniDispatch$stopped()
                    || !receipt.jobId().equals(host.omniDispatch$jobId())) {
                accounting.rollback();
                submitted = false;
                if (materials != null) {
                    materials.refund();
                }
                if (paid != null) {
                    paid.refund();
                }
                host.omniDispatch$markDirty();
                return BigInteger.ZERO;
            }

            if (unit.cycle().hasCycleProtection()) {
                // The cycle state is snapshotted only when a partial multi-craft acceptance of the
                // current step is possible, so shrinkCycle can correct it afterwards.
                if (partial && count.compareTo(BigInteger.ONE) > 0 && unit.runtime().currentStep()
                        .filter(step -> step.patternDefinition().equals(unit.pattern().getDefinition()))
                        .isPresent()) {
                    cycleBefore = unit.runtime().snapshot();
                }
                long copies = count.longValueExact();
                cycleDispatch = unit.cycle().beginDispatch(scale(unit.inputs(), copies), copies);
            }

            // Set before submitting, so a failure from this point on is settled as if the provider
            // may already hold the items.
            submitted = true;
            var accepted = admission == null
                    ? pushSingle(host, provider, unit, crafting)
                    : host.ecoOmni$withProviderScope(() -> admission.submit(count));
            // A partial count is allowed only for admissions that accept partial results;
            // otherwise the result must be zero or exactly the count.
            if (accepted == null || accepted.signum() < 0 || accepted.compareTo(count) > 0
                    || (!partial && accepted.signum() > 0 && !accepted.equals(count))) {
                throw new IllegalStateException("Provider returned an invalid accepted count");
            }

            if (accepted.signum() > 0) {
                allowance.recordAccepted(accepted);
                if (cycleDispatch != null) {
                    cycleDispatch.accepted();
                }
                if (accepted.equals(count)) {
                    if (materials != null) {
                        materials.commit();
                    }
                    paid.commit();
                    host.ecoOmni$accepted(unit.pattern(), accepted);
                    accounting.commit();
                } else {
                    var actual = unit.receipt(receipt.jobId(), accepted, defersWaiting);
                    if (cycleBefore != null) {
                        shrinkCycle(unit, cycleBefore, count.subtract(accepted), accepted);
                    }
                    host.ecoOmni$accepted(unit.pattern(), accepted);
                    accounting.commit(actual);
                    if (materials != null) {
                        materials.commit(finite(actual.inputs(), unit.infinite()));
                    }
                    paid.commit(accepted);
                }
                host.omniDispatch$markDirty();
                return accepted;
            }

            // Nothing was accepted, so the transaction is fully undone.
            accounting.rollback();
            submitted = false;
            if (materials != null) {
                materials.refund();
            }
            paid.refund();
            host.omniDispatch$markDirty();
            return BigInteger.ZERO;
        } catch (RuntimeException | LinkageError failure) {
            settleFailure(host, receipt, accounting, materials, paid, cycleDispatch, submitted, failure);
            RateLimitedLog.error("Omni capacity dispatch suspended after a failed ownership transaction", failure);
            return BigInteger.ZERO;
        } catch (Error fatal) {
            // If settling also fails, the original Error is rethrown and the secondary failure is
            // dropped.
            try {
                settleFailure(host, receipt, accounting, materials, paid, cycleDispatch, submitted, fatal);
            } catch (Throwable ignored) {
                throw fatal;
            }
            throw fatal;
        } finally {
            if (cycleDispatch != null) {
                cycleDispatch.close();
            }
        }
    }

    /**
     * After submission the provider may hold the items, so the cycle, materials, energy and
     * accounting are kept rather than undone. Before submission the accounting is rolled back, and
     * the refunds sit in a finally so they happen even if the rollback throws. The host is paused
     * with the failure in every case.
     */
    private static void settleFailure(
            EcoOmniPlanCpuAccess host,
            OmniCpuDispatchReceipt receipt,
            OmniCpuDispatchHost.Accounting accounting,
            OmniCpuDispatchHost.Lease materials,
            OmniCpuDispatchLedger.Energy.Reservation paid,
            AelisBatchExecutionContext.Dispatch cycleDispatch,
            boolean submitted,
            Throwable failure) {
        try {
            if (submitted) {
                if (cycleDispatch != null) {
                    cycleDispatch.accepted();
                }
                if (materials != null) {
                    materials.commit();
                }
                if (paid != null) {
                    paid.commit();
                }
                if (accounting != null) {
                    accounting.retain();
                }
            } else {
                try {
                    if (accounting != null) {
                        accounting.rollback();
                    }
                } finally {
                    if (materials != null) {
                        materials.refund();
                    }
                    if (paid != null) {
                        paid.refund();
                    }
                }
            }
        } finally {
            host.omniDispatch$pause(receipt, failure.toString());
            host.omniDispatch$markDirty();
        }
    }

    /**
     * Pushes one craft with a fresh copy of the unit inputs through the host's push hook, falling
     * back to the provider directly, under the send queue's single guard.
     */
    private static BigInteger pushSingle(
            EcoOmniPlanCpuAccess host,
            ICraftingProvider provider,
            Prototype unit,
            CraftingService crafting) {
        var delivery = scale(unit.inputs(), 1L);
        return PatternProviderSendQueue.withSingleGuard(provider, crafting, () -> host.ecoOmni$pushProvider(
                provider,
                unit.pattern(),
                delivery,
                () -> provider.pushPattern(unit.pattern(), delivery))) ? BigInteger.ONE : BigInteger.ZERO;
    }

    private static void shrinkCycle(
            Prototype unit,
            AelisCycleRuntimeController.State before,
            BigInteger rejected,
            BigInteger accepted) {
        var runtime = unit.runtime();
        var phase = runtime.plan().phase();
        var pending = new LinkedHashMap<>(runtime.snapshot().exactPendingOutputs());
        if (phase != null) {
            for (var entry : phase.outputsPerPattern()
                    .getOrDefault(unit.pattern().getDefinition(), Map.of()).entrySet()) {
                var remaining = pending.getOrDefault(entry.getKey(), BigInteger.ZERO)
                        .subtract(BigInteger.valueOf(entry.getValue()).multiply(rejected));
                if (remaining.signum() < 0) {
                    throw new IllegalStateException("Rejected AELIS output has already settled");
                }
                if (remaining.signum() == 0) {
                    pending.remove(entry.getKey());
                } else {
                    pending.put(entry.getKey(), remaining);
                }
            }
        }
        runtime.restore(new AelisCycleRuntimeController.State(
                before.stepIndex(),
                before.exactRemainingCrafts().subtract(accepted),
                pending));
    }

    /**
     * A flush failure is only logged, because the dispatch it follows is already committed.
     */
    private static void flushOutputs(ICraftingProvider provider) {
        try {
            OmniPostAccountingOutputAdapterRegistry.flushAfterCpuAccounting(provider);
        } catch (RuntimeException | LinkageError failure) {
            RateLimitedLog.warn("Could not flush outputs after committed Omni dispatch", failure);
        }
    }

    /**
     * A failure while closing is logged rather than thrown, so it cannot hide the result or the
     * exception already in flight.
     */
    private static void closeAdmission(@Nullable OmniCapacityAdmission admission) {
        if (admission == null) {
            return;
        }
        try {
            admission.close();
        } catch (RuntimeException | LinkageError failure) {
            RateLimitedLog.warn("Could not close Omni capacity admission", failure);
        }
    }

    /**
     * Adapts a fixed capacity, a partial flag and a submit function into an admission whose other
     * methods keep the interface defaults.
     */
    private static OmniCapacityAdmission admission(
            BigInteger maximum,
            boolean partial,
            Function<BigInteger, BigInteger> submit) {
        return new OmniCapacityAdmission() {
            @Override
            public BigInteger maximumCrafts() {
                return maximum;
            }

            @Override
            public boolean acceptsPartial() {
                return partial;
            }

            @Override
            public BigInteger submit(BigInteger crafts) {
                return submit.apply(crafts);
            }
        };
    }

    /**
     * Returns new counters with every amount multiplied by count; multiplyExact throws on
     * overflow, and a count of 1 yields a fresh copy that the callee may change without touching
     * the prototype.
     */
    private static KeyCounter[] scale(KeyCounter[] inputs, long count) {
        var result = new KeyCounter[inputs.length];
        for (int slot = 0; slot < inputs.length; slot++) {
            var scaled = new KeyCounter();
            for (var input : inputs[slot]) {
                scaled.set(input.getKey(), Math.multiplyExact(input.getLongValue(), count));
            }
            result[slot] = scaled;
        }
        return result;
    }

    /**
     * Exact per-key amounts in counter order; an empty counter gives an immutable empty map and a
     * non-positive amount throws.
     */
    private static Map<AEKey, BigInteger> totals(KeyCounter counter) {
        if (counter.isEmpty()) {
            return Map.of();
        }
        var result = new LinkedHashMap<AEKey, BigInteger>();
        for (var entry : counter) {
            if (entry.getLongValue() <= 0L) {
                throw new IllegalArgumentException("Invalid per-craft output");
            }
            result.put(entry.getKey(), BigInteger.valueOf(entry.getLongValue()));
        }
        return result;
    }

    /**
     * Returns the same map, not a copy, when the count is one or the map is empty.
     */
    private static Map<AEKey, BigInteger> multiply(Map<AEKey, BigInteger> amounts, BigInteger count) {
        if (count.equals(BigInteger.ONE) || amounts.isEmpty()) {
            return amounts;
        }

        var result = new LinkedHashMap<AEKey, BigInteger>();
        amounts.forEach((key, amount) -> result.put(key, amount.multiply(count)));
        return result;
    }

    /**
     * Returns the same map when no key is infinite, and otherwise a copy without the infinite
     * keys.
     */
    private static Map<AEKey, BigInteger> finite(Map<AEKey, BigInteger> amounts, Set<AEKey> infinite) {
        if (infinite.isEmpty()) {
            return amounts;
        }

        var result = new LinkedHashMap<AEKey, BigInteger>();
        amounts.forEach((key, amount) -> {
            if (!infinite.contains(key)) {
                result.put(key, amount);
            }
        });
        return result;
    }

    /**
     * Largest craft count for which every per-craft input, output and remainder still fits in a
     * long when multiplied out. An output and a remainder of the same key are summed, since both
     * land on that key: 4 output plus 1 remainder gives LONG_MAX / 5.
     */
    private static BigInteger longLimit(
            Map<AEKey, BigInteger> inputs,
            Map<AEKey, BigInteger> outputs,
            Map<AEKey, BigInteger> remainders) {
        var maximum = LONG_MAX;
        for (var amount : inputs.values()) {
            maximum = maximum.min(LONG_MAX.divide(amount));
        }
        for (var entry : outputs.entrySet()) {
            maximum = maximum.min(LONG_MAX.divide(entry.getValue().add(
                    remainders.getOrDefault(entry.getKey(), BigInteger.ZERO))));
        }
        for (var entry : remainders.entrySet()) {
            if (!outputs.containsKey(entry.getKey())) {
                maximum = maximum.min(LONG_MAX.divide(entry.getValue()));
            }
        }
        return maximum;
    }

    /**
     * One craft's preview with its batch bounds. maximum is the full limit, which may exceed long
     * range; longMaximum is its long-safe part; reusableMaximum is zero when reusable batches are
     * not allowed; afterFirst is the guarded preview inventory after the one-craft extraction.
     */
    private record Prototype(
            IPatternDetails pattern,
            KeyCounter[] inputs,
            KeyCounter outputs,
            KeyCounter remainders,
            Map<AEKey, BigInteger> inputTotals,
            Map<AEKey, BigInteger> outputTotals,
            Map<AEKey, BigInteger> remainderTotals,
            Set<AEKey> infinite,
            BigInteger maximum,
            BigInteger longMaximum,
            BigDecimal power,
            boolean exact,
            AelisBatchExecutionContext cycle,
            AelisCycleRuntimeController runtime,
            long reusableMaximum,
            ICraftingInventory afterFirst) {
        /**
         * Request carrying the per-craft inputs, outputs and remainders, with limit as its maximum
         * craft count.
         */
        OmniCapacityRequest request(UUID job, ICraftingProvider provider, BigInteger limit, Level level) {
            return new OmniCapacityRequest(
                    job,
                    provider,
                    pattern,
                    inputs,
                    outputs,
                    remainders,
                    limit,
                    level);
        }

        /**
         * Receipt whose totals are the per-craft totals times count; with a count of one the
         * prototype's own maps are passed on unchanged.
         */
        OmniCpuDispatchReceipt receipt(UUID job, BigInteger count, boolean defersWaiting) {
            return new OmniCpuDispatchReceipt(
                    job,
                    pattern,
                    count,
                    multiply(inputTotals, count),
                    multiply(outputTotals, count),
                    multiply(remainderTotals, count),
                    exact,
                    defersWaiting);
        }
    }

    /**
     * Stock view for previews that counts down a private map seeded from the host's physical
     * amounts. Nothing is extracted through the physical view, which only answers fuzzy template
     * lookups.
     */
    private static final class PreviewInventory implements ICraftingInventory {
        private final EcoOmniPlanCpuAccess host;
        private final ICraftingInventory physical;
        private final Map<AEKey, BigInteger> remaining = new LinkedHashMap<>();

        PreviewInventory(EcoOmniPlanCpuAccess host) {
            this.host = host;
            this.physical = host.omniDispatch$physicalView();
        }

        @Override
        public long extract(AEKey key, long requested, Actionable mode) {
            // A key's stock is read from the host the first time it is asked for; the result never
            // exceeds requested, so the long conversion cannot overflow.
            if (requested <= 0L) {
                return 0L;
            }
            var available = remaining.computeIfAbsent(key, host::ecoOmni$physicalAmount);
            var taken = available.min(BigInteger.valueOf(requested));
            if (mode == Actionable.MODULATE && taken.signum() > 0) {
                remaining.put(key, available.subtract(taken));
            }
            return taken.longValueExact();
        }

        @Override
        public void insert(AEKey key, long amount, Actionable mode) {
            // Only real refunds are applied, and a refund for a key never extracted throws because
            // the preview has no stock recorded for it.
            if (mode != Actionable.MODULATE || amount <= 0L) {
                return;
            }
            remaining.compute(key, (ignored, available) -> {
                if (available == null) {
                    throw new IllegalStateException("Preview refund has no source material");
                }
                return available.add(BigInteger.valueOf(amount));
            });
        }

        @Override
        public Iterable<AEKey> findFuzzyTemplates(AEKey key) {
            return physical.findFuzzyTemplates(key);
        }
    }
}
