// Stand-in for FML's ParallelDispatchEvent: lifecycle event whose queued work the loader runs after dispatch.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        work.add(runnable);
        // This future is already complete before the work runs, unlike FML's, which completes only
        // once the queued work has run.
        return CompletableFuture.completedFuture(null);
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        work.add(() -> future.complete(supplier.get()));
        return future;
    }

    /** Runs what handlers queued, on the caller's thread, as the loader does after the event. */
    public void runQueuedWork() {
        for (Runnable runnable : List.copyOf(work)) runnable.run();
        work.clear();
    }
}
