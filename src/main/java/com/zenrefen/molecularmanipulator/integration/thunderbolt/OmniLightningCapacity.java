/*
 * Decides whether a crafting request aimed at a provider whose class chain includes the AE2LT
 * overloaded pattern provider logic can be sent as one Thunderbolt batch, and builds the admission
 * that does it. prepare rejects requests it cannot batch. It then narrows the batch size by
 * provider capacity, the request maximum and the room left in the waiting counter. Next it asks
 * the AE2LT integration, reached through method handles, to prepare a registration for the CPU.
 * The returned admission pushes the batch through the endpoint and registers accepted crafts
 * against that same registration.
 */
package com.zenrefen.molecularmanipulator.integration.thunderbolt;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityAdmission;
import com.zenrefen.molecularmanipulator.crafting.dispatch.OmniCapacityRequest;
import com.moakiee.thunderbolt.api.crafting.batch.IBatchCraftingProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.math.BigInteger;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

final class OmniLightningCapacity {
    /**
     * Upper bound for the BigInteger request maximum, so that longValueExact never throws.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    // Matches providers whose class hierarchy includes the AE2LT overloaded pattern provider logic.
    private static final ClassValue<Boolean> PROVIDERS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Only the superclass chain is walked, not interfaces. Comparing by name needs no
            // compile-time reference to the AE2LT class, and ClassValue computes the answer once
            // per class.
            for (var current = type; current != null; current = current.getSuperclass()) {
                if (current.getName()
                        .equals("com.moakiee.ae2lt.logic.provider.OverloadedPatternProviderLogic")) {
                    return true;
                }
            }
            return false;
        }
    };

    private OmniLightningCapacity() {
    }

    static boolean isProvider(ICraftingProvider provider) {
        return PROVIDERS.get(provider.getClass());
    }

    /**
     * Returns null when this path does not apply (no batch endpoint, unit remainders, AE2LT
     * absent, capacity of exactly one). Returns UNAVAILABLE when batching applies but nothing can
     * be admitted now.
     */
    static @Nullable OmniCapacityAdmission prepare(
            OmniCapacityRequest request,
            Object cpu,
            @Nullable AEKey finalOutput,
            KeyCounter waiting,
            boolean allowSingle) {
        if (!(request.provider() instanceof IBatchCraftingProvider endpoint)) {
            return null;
        }
        if (!request.unitRemainders().isEmpty()) {
            return null;
        }
        // INSTANCE is null when AE2LT or its expected methods could not be resolved.
        var api = OverloadApi.INSTANCE;
        if (api == null) {
            return null;
        }

        var pattern = request.pattern();
        var overloadCapacity = endpoint.getBatchCapacity(pattern);
        if (overloadCapacity <= 0L) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }
        if (overloadCapacity == 1L) {
            return null;
        }

        // For example, a maximum of 10^20 clamps to Long.MAX_VALUE, and with a capacity of 64 the
        // limit becomes 64.
        var maximum = request.maximumCrafts().min(LONG_MAX).longValueExact();
        var limit = Math.min(overloadCapacity, maximum);
        // The limit is also capped by the headroom left in the waiting counter.
        limit = limitMirroredOutputs(limit, request.unitOutputs(), waiting);
        if (limit <= 0L) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }

        // The registration is prepared before the admission exists. The same object is later
        // passed to registerAccepted, so push and registration refer to one dispatch.
        var registration = api.prepare(cpu, pattern, request.jobId(), finalOutput, waiting);
        if (!api.canDispatch(registration)) {
            return OmniCapacityAdmission.UNAVAILABLE;
        }

        return new ThunderboltBatchAdmission(limit) {
            private boolean rejected;

            @Override
            public boolean defersWaiting() {
                return true;
            }

            @Override
            public boolean allowsNativeSingleAfterRejection() {
                return rejected;
            }

            @Override
            long push(long count) {
                // A fresh copy of the unit inputs is made on every push, so the endpoint never
                // receives the request's own counters.
                var remainder = endpoint.pushBatch(
                        pattern,
                        OmniThunderboltCapacity.copyPrototype(request.unitInputs()),
                        count);
                // With count 8, a remainder of 8 marks the push rejected, while a remainder of 3
                // means 5 were accepted.
                rejected = remainder == count;
                return remainder;
            }

            @Override
            void onAccepted(long accepted) {
                api.registerAccepted(registration, accepted);
            }
        };
    }

    // Caps the batch so that the expected outputs added to the waiting list cannot overflow a long.
    private static long limitMirroredOutputs(long limit, KeyCounter outputs, KeyCounter waiting) {
        for (var output : outputs) {
            // With 100 already waiting and 4 of the output per craft, the limit drops to at most
            // (Long.MAX_VALUE - 100) / 4. Empty outputs leave the limit unchanged.
            var room = Long.MAX_VALUE - waiting.get(output.getKey());
            limit = Math.min(limit, room / output.getLongValue());
        }
        return limit;
    }

    /**
     * Holds method handles into the AE2LT integration. Their types are widened to Object so the
     * preparation class never has to be named at compile time.
     */
    private record OverloadApi(
            MethodHandle prepare,
            MethodHandle canDispatch,
            MethodHandle registerAccepted) {

        /**
         * Resolved once when the record class initialises; it stays null for the rest of the run
         * if lookup fails.
         */
        private static final OverloadApi INSTANCE = find();

        private static @Nullable OverloadApi find() {
            try {
                var api = Class.forName(
                        "com.moakiee.ae2lt.api.crafting.Ae2LtCraftingIntegration",
                        false,
                        OmniLightningCapacity.class.getClassLoader());
                var prepareMethod = api.getMethod(
                        "prepareOverload",
                        Object.class,
                        IPatternDetails.class,
                        UUID.class,
                        AEKey.class,
                        KeyCounter.class);
                // The preparation type is known only at runtime, from the return type of
                // prepareOverload.
                var preparationClass = prepareMethod.getReturnType();
                var lookup = MethodHandles.publicLookup();
                var prepare = lookup.unreflect(prepareMethod);
                var dispatch = lookup.findVirtual(
                        preparationClass,
                        "canDispatch",
                        MethodType.methodType(boolean.class));
                var register = lookup.findVirtual(
                        preparationClass,
                        "registerAccepted",
                        MethodType.methodType(boolean.class, long.class));
                // invokeExact needs call sites whose types match exactly. The handles are
                // therefore adapted to take and return Object, matching the wrapper methods below.
                return new OverloadApi(
                        prepare.asType(prepare.type().changeReturnType(Object.class)),
                        dispatch.asType(dispatch.type().changeParameterType(0, Object.class)),
                        register.asType(register.type().changeParameterType(0, Object.class)));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        private Object prepare(
                Object cpu,
                IPatternDetails pattern,
                UUID jobId,
                @Nullable AEKey finalOutput,
                KeyCounter waiting) {
            try {
                return prepare.invokeExact(cpu, pattern, jobId, finalOutput, waiting);
            } catch (Throwable throwable) {
                throw propagate(throwable);
            }
        }

        private boolean canDispatch(Object preparation) {
            try {
                return (boolean) canDispatch.invokeExact(preparation);
            } catch (Throwable throwable) {
                throw propagate(throwable);
            }
        }

        private void registerAccepted(Object preparation, long accepted) {
            try {
                // A false result raises IllegalStateException inside the try. The catch then
                // passes it through propagate unchanged, because it is already a RuntimeException.
                if (!(boolean) registerAccepted.invokeExact(preparation, accepted)) {
                    throw new IllegalStateException(
                            "AE2LT rejected output registration after accepting a batch");
                }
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
            return new IllegalStateException("AE2LT overload registration call failed", throwable);
        }
    }
}
