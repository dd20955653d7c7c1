// Stand-in for Applied Enhancements' AelisCycleExecutionApi: marks, per thread, the cycle runtime a dispatch runs under.
package com.appliedenhancements.api;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class AelisCycleExecutionApi {
    private static final ThreadLocal<Supplier<? extends AelisCycleRuntimeController>> DISPATCH = new ThreadLocal<>();

    private AelisCycleExecutionApi() {
    }

    /** A scope that restores the enclosing dispatch's runtime when closed. */
    public interface DispatchScope extends AutoCloseable {
        @Override
        void close();
    }

    public static DispatchScope openDispatchScope(Supplier<? extends AelisCycleRuntimeController> runtime) {
        Supplier<? extends AelisCycleRuntimeController> previous = DISPATCH.get();
        DISPATCH.set(runtime);
        return () -> {
            if (previous == null) DISPATCH.remove();
            else DISPATCH.set(previous);
        };
    }

    /** The runtime of the dispatch open on this thread, or null. */
    @Nullable
    public static AelisCycleRuntimeController currentRuntime() {
        Supplier<? extends AelisCycleRuntimeController> runtime = DISPATCH.get();
        return runtime == null ? null : runtime.get();
    }

    /** The cycle runtime the addon's planner runs on a CPU; without its planner no CPU has one. */
    @Nullable
    public static AelisCycleRuntimeController getRuntime(Object cpu) {
        return null;
    }
}
