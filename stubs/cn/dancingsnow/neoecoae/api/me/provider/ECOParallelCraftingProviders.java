// Stand-in for NeoECOAE's ECOParallelCraftingProviders: the fast paths and job pushes registered per provider class, and parallel providers.
package cn.dancingsnow.neoecoae.api.me.provider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

import org.jetbrains.annotations.Nullable;

public final class ECOParallelCraftingProviders {
    private static final Map<Class<?>, Function<Object, ECOFastPathDispatchProvider>> FAST_PATHS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, JobPush<Object>> JOB_PUSHES = new ConcurrentHashMap<>();

    private ECOParallelCraftingProviders() {
    }

    /** A provider that runs several crafts side by side in its free slots. */
    public interface ParallelCraftingProvider {
        int eco$getAvailableParallelSlots();

        boolean eco$pushPatternBatch(IPatternDetails pattern, KeyCounter[] inputs, long copies, UUID jobId);
    }

    @FunctionalInterface
    public interface JobPush<T> {
        boolean push(T provider, IPatternDetails pattern, KeyCounter[] inputs, UUID jobId);
    }

    @SuppressWarnings("unchecked")
    public static <T> void registerFastPath(Class<T> type, Function<T, ECOFastPathDispatchProvider> fastPath) {
        FAST_PATHS.put(type, (Function<Object, ECOFastPathDispatchProvider>) fastPath);
    }

    @SuppressWarnings("unchecked")
    public static <T> void registerFastPath(Class<T> type, Function<T, ECOFastPathDispatchProvider> fastPath,
            JobPush<T> jobPush) {
        registerFastPath(type, fastPath);
        JOB_PUSHES.put(type, (JobPush<Object>) jobPush);
    }

    /** The fast path registered for the provider's class or a supertype of it. */
    @Nullable
    public static ECOFastPathDispatchProvider fastPath(Object provider) {
        var fastPath = lookup(FAST_PATHS, provider.getClass());
        return fastPath == null ? null : fastPath.apply(provider);
    }

    @Nullable
    public static ParallelCraftingProvider find(ICraftingProvider provider) {
        return provider instanceof ParallelCraftingProvider parallel ? parallel : null;
    }

    /** Null when no job push is registered for the provider's class. */
    @Nullable
    public static Boolean pushForJob(ICraftingProvider provider, IPatternDetails pattern, KeyCounter[] inputs, UUID jobId) {
        var push = lookup(JOB_PUSHES, provider.getClass());
        return push == null ? null : push.push(provider, pattern, inputs, jobId);
    }

    @Nullable
    private static <V> V lookup(Map<Class<?>, V> registered, Class<?> type) {
        for (var current = type; current != null; current = current.getSuperclass()) {
            var found = registered.get(current);
            if (found != null) return found;
        }
        return null;
    }
}
