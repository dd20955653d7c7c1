/*
 * Each call to run selects one pattern from the Omni batch host's task map and runs it through
 * Thunderbolt's BatchExecutor, but only when every provider for that pattern is a native batch
 * provider and at least one reports a batch capacity above one. The pattern is chosen once per
 * game tick by stepping a rotation counter through the task keys. Fields keep the job id, tick,
 * rotation, preferred pattern and dispatch schedule across calls, and all of these reset when the
 * host's job id changes. taskIterator gives the executor a single task handle, which reports
 * attempted work and accepted copies back to the host.
 */
package com.zenrefen.molecularmanipulator.integration.thunderbolt;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.service.CraftingService;

import com.zenrefen.molecularmanipulator.api.crafting.OmniBatchProviderAdapterRegistry;
import com.zenrefen.molecularmanipulator.api.crafting.OmniBigIntegerProviderAdapterRegistry;
import com.zenrefen.molecularmanipulator.integration.ae2.OmniNativeBatchHost;
import com.zenrefen.molecularmanipulator.integration.ae2.OmniNativeDispatchScope;
import com.moakiee.thunderbolt.api.crafting.batch.BatchJobView;
import com.moakiee.thunderbolt.api.crafting.batch.BatchTaskHandle;
import com.moakiee.thunderbolt.api.crafting.batch.IBatchCraftingProvider;
import com.moakiee.thunderbolt.core.crafting.batch.BatchCpuAccounting;
import com.moakiee.thunderbolt.core.crafting.batch.BatchExecutor;
import com.moakiee.thunderbolt.core.crafting.batch.TickProviderDispatchSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.level.Level;

/** Hands one rotating Omni CPU task per tick to Thunderbolt's batch executor. */
public final class OmniThunderboltDispatch {
    /**
     * Job the rotation and schedule belong to; when the host reports a different id, run resets
     * all per-job state.
     */
    private UUID jobId;
    /**
     * Game tick the preferred pattern was picked for; Long.MIN_VALUE forces a fresh pick on the
     * next call.
     */
    private long tick = Long.MIN_VALUE;
    /**
     * Bumped once per new tick and taken modulo the task count, so successive ticks land on
     * successive task keys.
     */
    private int taskRotation;
    private IPatternDetails preferred;
    /**
     * Handed to BatchExecutor as its per-pattern provider bookkeeping and cleared before every
     * batch run.
     */
    private final Map<IPatternDetails, IdentityHashMap<ICraftingProvider, Boolean>> batched = new HashMap<>();
    private TickProviderDispatchSchedule schedule = new TickProviderDispatchSchedule();

    public int run(
            final OmniNativeBatchHost host,
            final int maximum,
            final CraftingService crafting,
            final IEnergyService energy,
            final Level level
    ) {
        // A virtual CPU ignores maximum: with maximum 4 and 10 available copies, a virtual CPU
        // gets 10 and any other CPU gets 4.
        final long availableCopies = host.omniNative$maximumCopies();
        final long copies = host.omniNative$virtualCpu()
                ? availableCopies
                : Math.min(maximum, availableCopies);
        if (maximum <= 0 || copies <= 1L || host.omniNative$stopped()) {
            return -1;
        }
        if (!Objects.equals(this.jobId, host.omniNative$jobId())) {
            this.jobId = host.omniNative$jobId();
            this.tick = Long.MIN_VALUE;
            this.taskRotation = 0;
            this.schedule = new TickProviderDispatchSchedule();
        }

        final long sourceTick = level.getGameTime();
        final Map<IPatternDetails, ?> sourceTasks = host.omniNative$tasks();
        if (this.tick != sourceTick) {
            this.tick = sourceTick;
            this.preferred = null;
            if (!sourceTasks.isEmpty()) {
                // Example: rotation 5 with 3 tasks gives start 2, so the loop calls next() three
                // times and stops on the third key in the map's iteration order.
                final int start = Math.floorMod(this.taskRotation++, sourceTasks.size());
                Iterator<IPatternDetails> iterator = sourceTasks.keySet().iterator();
                for (int index = 0; index <= start; index++) {
                    this.preferred = iterator.next();
                }
            }
        }
        // The host is told the pick, even null, before the checks below can reject it.
        host.omniNative$prefer(this.preferred);
        // A pattern picked earlier this tick may have left the task map since then, and a window
        // of one copy or less is not dispatched here.
        if (this.preferred == null
                || !sourceTasks.containsKey(this.preferred)
                || host.omniNative$taskWindow(this.preferred) <= 1L) {
            return -1;
        }

        final IPatternDetails pattern = this.preferred;
        long providers = 0L;
        boolean batchCapacity = false;
        final ArrayList<ICraftingProvider> nativeProviders = new ArrayList<>();
        // A single non-native provider, or one claimed by either adapter registry, makes the whole
        // call return -1 without dispatching.
        for (ICraftingProvider provider : crafting.getProviders(pattern)) {
            if (!(provider instanceof IBatchCraftingProvider batchProvider)
                    || OmniBatchProviderAdapterRegistry.supports(provider, pattern)
                    || OmniBigIntegerProviderAdapterRegistry.supports(provider, pattern)) {
                return -1;
            }
            providers++;
            // Work needed is providers plus one; with 3 work available, a third provider already
            // makes this check fail.
            if (providers + 1L > host.omniNative$workAvailable()) {
                return -1;
            }
            nativeProviders.add(provider);
            try {
                // True as soon as any one provider reports more than one copy per batch.
                batchCapacity |= batchProvider.getBatchCapacity(pattern) > 1L;
            } catch (RuntimeException | LinkageError ignored) {
                // A failing capacity lookup leaves batchCapacity unchanged.
            }
        }
        if (!batchCapacity) {
            return -1;
        }

        // Same amount the task iterator checks against available work and reports through
        // attempted.
        final long work = providers + 1L;
        this.schedule.beginTick(sourceTick);
        // Built once so the job view hands the executor this same single-use iterator each time.
        final Iterator<BatchTaskHandle> tasks = taskIterator(host, pattern, work);
        final BatchJobView job = new BatchJobView() {
            public Level level() {
                return level;
            }

            public UUID craftingId() {
                return host.omniNative$jobId();
            }

            public Iterator<BatchTaskHandle> taskIterator() {
                return tasks;
            }

            public ListCraftingInventory waitingFor() {
                return host.omniNative$waitingFor();
            }

            public void insertWaitingFor(final AEKey key, final long amount) {
                host.omniNative$expect(key, amount);
            }

            // Any nonzero remainder is rejected by throwing instead of being recorded.
            public void addContainerMaxItems(final long count, final AEKeyType type) {
                if (count != 0L) {
                    throw new IllegalStateException("Unexpected native processing remainder");
                }
            }

            public void failDispatch(final String reason, final Throwable cause) {
                host.omniNative$fail(reason, cause);
            }
        };
        this.batched.clear();
        // The scope is active for the whole executor run; the mixins on the provider logic check
        // OmniNativeDispatchScope.active() to change their behaviour.
        try (OmniNativeDispatchScope scope = OmniNativeDispatchScope.open(pattern, nativeProviders)) {
            final BatchCpuAccounting.Mode cpuMode = host.omniNative$virtualCpu()
                    ? BatchCpuAccounting.Mode.SUCCESSFUL_DISPATCH
                    : BatchCpuAccounting.Mode.LINEAR;
            final var result = BatchExecutor.runBatchOnly(
                    maximum,
                    cpuMode,
                    crafting,
                    energy,
                    job,
                    host.omniNative$inventory(),
                    this.batched,
                    host::omniNative$markDirty,
                    Map.of(),
                    Integer.MAX_VALUE,
                    copies,
                    false,
                    this.schedule
            );
            // A host stopped during the run reports the full maximum as used.
            if (host.omniNative$stopped()) {
                return maximum;
            }
            // Consumed CPU operations count only when at least one copy went out; otherwise -1.
            return result.dispatchedCopies() > 0L ? result.consumedCpuOps() : -1;
        } catch (RuntimeException failure) {
            host.omniNative$error(pattern, failure);
            return maximum;
        }
    }

    /**
     * Yields at most one handle; readiness is re-checked on each hasNext until it first succeeds
     * and is then cached, and after next() the iterator is empty.
     */
    static Iterator<BatchTaskHandle> taskIterator(
            final OmniNativeBatchHost host,
            final IPatternDetails pattern,
            final long work
    ) {
        return new Iterator<>() {
            private boolean ready;
            private boolean visited;

            @Override
            public boolean hasNext() {
                if (this.visited) {
                    return false;
                }
                if (!this.ready) {
                    this.ready = !host.omniNative$stopped()
                            && work <= host.omniNative$workAvailable();
                }
                return this.ready;
            }

            @Override
            public BatchTaskHandle next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                this.visited = true;
                // Work is reported as attempted before the handle is returned, whatever the
                // executor then accepts.
                host.omniNative$attempted(work);
                return new BatchTaskHandle() {
                    // Starting value is fixed when next() runs: the smaller of the task window and
                    // the host's maximum copies.
                    private long value = Math.min(
                            host.omniNative$taskWindow(pattern),
                            host.omniNative$maximumCopies()
                    );

                    public IPatternDetails details() {
                        return pattern;
                    }

                    public long getValue() {
                        return this.value;
                    }

                    // Value may only go down; going from 8 to 5 reports 3 accepted copies, and an
                    // unchanged value reports nothing.
                    public void setValue(final long next) {
                        if (next < 0L || next > this.value) {
                            throw new IllegalArgumentException("Invalid native task decrement");
                        }
                        final long accepted = this.value - next;
                        if (accepted > 0L) {
                            host.omniNative$accepted(pattern, accepted);
                        }
                        this.value = next;
                    }
                };
            }

            // Removal does nothing; the task map is not changed through this iterator.
            @Override
            public void remove() {
            }
        };
    }
}
