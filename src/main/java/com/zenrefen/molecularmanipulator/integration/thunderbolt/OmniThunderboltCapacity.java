/*
 * Builds batch admissions for crafting providers that Thunderbolt can dispatch in batches. prepare
 * first passes AE2LT overloaded providers to OmniLightningCapacity, reading the final output and
 * waiting list from the active job through a mixin accessor. For other providers it finds a batch
 * endpoint, either directly or through the first registered adapter that accepts the provider. It
 * then narrows the batch size. After that it prefers the provider's own prepareBatch, reached
 * through method handles, and otherwise falls back to a direct pushBatch when the reported
 * capacity passes hasLegacyCapacity. ProviderJob gives endpoints a job view that carries only the
 * level and the crafting id.
 */
package com.zenrefen.molecularmanipulator.integration.thunderbolt;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.ExecutingCraftingJob;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.hooks.ticking.TickHandler;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.zenrefen.molecularmanipulator.mixin.ExactExecutingJobAccessor;
import com.moakiee.thunderbolt.api.crafting.batch.BatchDispatchMode;
import com.moakiee.thunderbolt.api.crafting.batch.BatchJobView;
import com.moakiee.thunderbolt.api.crafting.batch.BatchProviderAdapters;
import com.moakiee.thunderbolt.api.crafting.batch.BatchTaskHandle;
import com.moakiee.thunderbolt.api.crafting.batch.IBatchCraftingProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class OmniThunderboltCapacity {
    /**
     * Upper bound for the BigInteger request maximum, so that longValueExact never throws.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    // True when the provider class overrides getBatchCapacity instead of inheriting the interface default.
    private static final ClassValue<Boolean> EXPLICIT_CAPACITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // getMethod also finds an inherited interface default. Its declaring class is
            // IBatchCraftingProvider exactly when no class in the chain overrides it.
            try {
                return type.getMethod("getBatchCapacity", IPatternDetails.class)
                        .getDeclaringClass() != IBatchCraftingProvider.class;
            } catch (NoSuchMethodException exception) {
                return false;
            }
        }
    };

    private OmniThunderboltCapacity() {}

    public static @Nullable OmniCapacityAdmission prepare(
            OmniCapacityRequest request,
            Object cpu,
            @Nullable ExecutingCraftingJob activeJob,
            boolean immediateCapacity) {
        var provider = request.provider();
        // AE2LT providers need the active job's waiting list, so without an active job they are
        // refused rather than sent down the generic path.
        if (OmniLightningCapacity.isProvider(provider)) {
            if (activeJob == null) {
                return OmniCapacityAdmission.UNAVAILABLE;
            }
            // The cast depends on the mixin adding ExactExecutingJobAccessor to
            // ExecutingCraftingJob. immediateCapacity is passed on as allowSingle.
            var job = (ExactExecutingJobAccessor) activeJob;
            return OmniLightningCapacity.prepare(
                    request,
                    cpu,
                    job.molecularmanipulator$getFinalOutput().what(),
                    job.molecularmanipulator$getWaitingFor().list,
                    immediateCapacity);
        }
        // For providers other than AE2LT, an immediate-capacity request never gets a Thunderbolt
        // admission.
        if (immediateCapacity) {
            return null;
        }

        var pattern = request.pattern();
        IBatchCraftingProvider endpoint;
        ProviderJob adapterJob = null;
        if (provider instanceof IBatchCraftingProvider batch) {
            endpoint = batch;
        } else {
            var adapters = BatchProviderAdapters.entries();
            if (adapters.isEmpty()) {
                return null;
            }
            // One ProviderJob is shared by every adapter attempt and is reused below as the job
            // context, so adapters and the push see the same view.
            adapterJob = new ProviderJob(request.level(), request.jobId());
            endpoint = null;
            // Adapters are tried in the order entries() returns them, and the first non-null
            // endpoint wins.
            for (var entry : adapters) {
                endpoint = entry.adapter().adapt(provider, pattern, adapterJob);
                if (endpoint != null) {
                    break;
                }
            }
            if (endpoint == null) {
                return null;
            }
            // Only adapted endpoints get the current tick before capacity is queried; endpoints
            // that the provider implements directly do not.
            endpoint.beginDispatchTick(TickHandler.instance().getCurrentTick());
        }

        var unitCapacity = endpoint.getBatchCapacity(pattern);
        if (unitCapacity <= 0L) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }
        // A capacity of exactly one yields null rather than a one-craft batch admission.
        if (unitCapacity == 1L) {
            return null;
        }

        // For example, a capacity of 64 and a request maximum of 10 give a limit of 10. A maximum
        // of zero or below gives UNAVAILABLE.
        var maximum = request.maximumCrafts().min(LONG_MAX).longValueExact();
        var limit = Math.min(unitCapacity, maximum);
        if (limit <= 0L) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }

        var preparationApi = PreparedApi.INSTANCE;
        // The prepared path is used only when the handles resolved and the endpoint class
        // overrides prepareBatch, so the interface default is never called through it.
        if (preparationApi != null && PreparedApi.OVERRIDES_PREPARE.get(endpoint.getClass())) {
            var jobContext = adapterJob != null
                    ? adapterJob
                    : new ProviderJob(request.level(), request.jobId());
            var preparation = preparationApi.prepare(
                    endpoint,
                    pattern,
                    copyPrototype(request.unitInputs()),
                    limit,
                    jobContext);
            // A null preparation falls through to the legacy check below instead of failing.
            if (preparation != null) {
                // With a limit of 64 and a preparation capacity of 20, the admission allows 20. A
                // capacity of 0 gives UNAVAILABLE.
                var preparedLimit = Math.min(limit, preparationApi.capacity(preparation));
                if (preparedLimit <= 0L) {
                    return OmniCapacityAdmission.UNAVAILABLE;
                }
                return new ThunderboltBatchAdmission(preparedLimit) {
                    @Override
                    long push(long count) {
                        return preparationApi.push(preparation, count);
                    }
                };
            }
        }

        // When the reported capacity cannot be relied on, null is returned and no batch admission
        // is made.
        if (!hasLegacyCapacity(endpoint, pattern, unitCapacity)) {
            return null;
        }

        // Unlike the AE2LT path, the prototype is copied once here and reused by every push of
        // this admission.
        var prototype = copyPrototype(request.unitInputs());
        var jobContext = adapterJob != null
                ? adapterJob
                : new ProviderJob(request.level(), request.jobId());
        // endpoint is assigned more than once, so it is not effectively final and cannot be
        // captured by the anonymous class; this copy can.
        var selected = endpoint;
        return new ThunderboltBatchAdmission(limit) {
            @Override
            long push(long count) {
                return selected.pushBatch(pattern, prototype, count, jobContext);
            }
        };
    }

    // Decides whether the reported capacity can be trusted for an unprepared batch push.
    private static boolean hasLegacyCapacity(
            IBatchCraftingProvider provider,
            IPatternDetails pattern,
            long maxOperations) {
        var type = provider.getClass();
        if (type.getName().equals(
                "com.moakiee.thunderbolt.compat.extendedaeplus"
                        + ".ExtendedAePlusBatchAdapter$Endpoint")) {
            return false;
        }
        return maxOperations < Long.MAX_VALUE
                || provider.getBatchDispatchMode(pattern) == BatchDispatchMode.UNBOUNDED
                        && EXPLICIT_CAPACITY.get(type);
    }

    /**
     * Produces new counters, one per input slot, each filled with that slot's entries. Callees
     * therefore get counters separate from the request's own.
     */
    static KeyCounter[] copyPrototype(KeyCounter[] inputs) {
        var prototype = new KeyCounter[inputs.length];
        for (var index = 0; index < inputs.length; index++) {
            var counter = new KeyCounter();
            counter.addAll(inputs[index]);
            prototype[index] = counter;
        }
        return prototype;
    }

    /**
     * Any endpoint that asks this view for tasks, the waiting list or container remainders gets
     * UnsupportedOperationException.
     */
    private record ProviderJob(Level level, UUID craftingId) implements BatchJobView {
        public Iterator<BatchTaskHandle> taskIterator() {
            throw new UnsupportedOperationException("Omni owns the crafting tasks");
        }

        public ListCraftingInventory waitingFor() {
            throw new UnsupportedOperationException("Omni owns the expected outputs");
        }

        public void addContainerMaxItems(long amount, AEKeyType type) {
            throw new UnsupportedOperationException("Omni owns the expected remainders");
        }
    }

    /**
     * Method handles for prepareBatch and for capacity and push on its result. The result type is
     * looked up at runtime, and every handle is widened to Object.
     */
    private record PreparedApi(
            MethodHandle prepare,
            MethodHandle capacity,
            MethodHandle push) {

        /**
         * Null when prepareBatch or the preparation methods cannot be found. In that case prepare
         * always uses the legacy path.
         */
        private static final PreparedApi INSTANCE = find();
        // True when the provider class overrides prepareBatch instead of inheriting the interface default.
        private static final ClassValue<Boolean> OVERRIDES_PREPARE = new ClassValue<>() {
            @Override
            protected Boolean computeValue(Class<?> type) {
                try {
                    return type.getMethod(
                            "prepareBatch",
                            IPatternDetails.class,
                            KeyCounter[].class,
                            long.class,
                            BatchJobView.class).getDeclaringClass() != IBatchCraftingProvider.class;
                } catch (NoSuchMethodException exception) {
                    return false;
                }
            }
        };

        /**
         * Only ReflectiveOperationException is caught here. A LinkageError during lookup would
         * propagate.
         */
        private static @Nullable PreparedApi find() {
            try {
                var prepareMethod = IBatchCraftingProvider.class.getMethod(
                        "prepareBatch",
                        IPatternDetails.class,
                        KeyCounter[].class,
                        long.class,
                        BatchJobView.class);
                var preparationClass = prepareMethod.getReturnType();
                var lookup = MethodHandles.publicLookup();
                var prepare = lookup.unreflect(prepareMethod);
                var capacity = lookup.findVirtual(
                        preparationClass,
                        "capacity",
                        MethodType.methodType(long.class));
                var push = lookup.findVirtual(
                        preparationClass,
                        "push",
                        MethodType.methodType(long.class, long.class));
                // Widened to Object so the invokeExact calls in the wrappers below match the
                // handle types exactly.
                return new PreparedApi(
                        prepare.asType(prepare.type().changeReturnType(Object.class)),
                        capacity.asType(capacity.type().changeParameterType(0, Object.class)),
                        push.asType(push.type().changeParameterType(0, Object.class)));
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }

        private Object prepare(
                IBatchCraftingProvider provider,
                IPatternDetails pattern,
                KeyCounter[] prototype,
                long maxOperations,
                BatchJobView job) {
            try {
                return prepare.invokeExact(provider, pattern, prototype, maxOperations, job);
            } catch (Throwable throwable) {
                throw propagate(throwable);
            }
        }

        private long capacity(Object preparation) {
            try {
                return (long) capacity.invokeExact(preparation);
            } catch (Throwable throwable) {
                throw propagate(throwable);
            }
        }

        private long push(Object preparation, long operations) {
            try {
                return (long) push.invokeExact(preparation, operations);
            } catch (Throwable throwable) {
                throw propagate(throwable);
            }
        }

        /**
         * Returns RuntimeExceptions for the caller to throw and rethrows Errors directly. Checked
         * throwables are wrapped in IllegalStateException.
         */
        private static RuntimeException propagate(Throwable throwable) {
            if (throwable instanceof RuntimeException exception) {
                return exception;
            }
            if (throwable instanceof Error error) {
                throw error;
            }
            return new IllegalStateException(
                    "Thunderbolt provider call failed",
                    throwable);
        }
    }
}
