/*
 * Runs independent vertex-building tasks on a shared fixed thread pool and replays their results
 * in task order on the calling thread. Each launch creates a Frame whose jobs each write into the
 * PreparedColorVertices buffer at the same index. The caller then submits single passes or ranges
 * into a real consumer, which joins every job first, and finally closes the frame. The static
 * LIFECYCLE lock guards the pool, the instance registry and each instance's active frame. Launch
 * methods return null instead of a frame whenever parallel preparation cannot run, and clear()
 * closes every instance and shuts the pool down.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Runs independent effect-geometry builders on a small bounded pool while
 * preserving their submission order through one thread-confined writer.
 */
public final class ParallelEffectGeometry implements AutoCloseable {
	/**
	 * One lock shared by every instance, so launching, submitting and closing are serialized
	 * across all instances.
	 */
	private static final Object LIFECYCLE = new Object();
	/**
	 * Identity-based registry of instances with an open launch; clear() uses it to close them
	 * without relying on equals.
	 */
	private static final Set<ParallelEffectGeometry> INSTANCES = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Created lazily by launch and dropped by clear(); the next launch after a clear builds a
	 * fresh pool.
	 */
	private static ExecutorService workers;

	/**
	 * Index-aligned with task indices and reused across frames; it grows to the largest task count
	 * seen and only empties on close.
	 */
	private final ArrayList<PreparedColorVertices> outputs = new ArrayList<>();
	/**
	 * At most one open frame per instance; launching again before it closes returns null.
	 */
	private Frame active;

	public static boolean isAvailable() {
		return Runtime.getRuntime().availableProcessors() >= 3;
	}

	@SafeVarargs
	public final Frame prepare(Consumer<VertexConsumer>... tasks) {
		return launch(null, null, tasks);
	}

	@SafeVarargs
	public final Frame prepareGroups(int[] groupEnds, Consumer<VertexConsumer>... tasks) {
		return prepareGroups(groupEnds, null, tasks);
	}

	@SafeVarargs
	public final Frame prepareGroups(
			int[] groupEnds, int[] launchOrder, Consumer<VertexConsumer>... tasks) {
		Objects.requireNonNull(groupEnds, "group ends");
		Objects.requireNonNull(tasks, "tasks");
		int previous = 0;
		for (int end : groupEnds) {
			// groupEnds are cumulative exclusive ends that must strictly increase, e.g. five tasks
			// with {2, 5} give passes [0,2) and [2,5), while {2, 2, 5} is rejected.
			if (end <= previous || end > tasks.length) throw new IllegalArgumentException(
					"Invalid geometry group end");
			previous = end;
		}
		if (previous != tasks.length) throw new IllegalArgumentException(
				"Groups must cover every geometry task");
		// A launch order must be a permutation of the task indices: full length, in range, no
		// repeats.
		if (launchOrder != null) {
			if (launchOrder.length != tasks.length) throw new IllegalArgumentException(
					"Launch order must cover every task");
			boolean[] seen = new boolean[tasks.length];
			for (int index : launchOrder) {
				Objects.checkIndex(index, tasks.length);
				if (seen[index]) throw new IllegalArgumentException(
						"Duplicate geometry task in launch order");
				seen[index] = true;
			}
		}
		return launch(groupEnds.clone(), launchOrder == null ? null : launchOrder.clone(), tasks);
	}

	private Frame launch(
			int[] groupEnds, int[] launchOrder, Consumer<VertexConsumer>[] tasks) {
		Objects.requireNonNull(tasks, "tasks");
		for (Consumer<VertexConsumer> task : tasks) Objects.requireNonNull(task, "task");
		synchronized (LIFECYCLE) {
			// Fewer than two tasks, an already open frame or too few processors all yield null
			// rather than a frame.
			if (tasks.length < 2 || active != null || !isAvailable()) return null;
			if (workers == null) {
				AtomicInteger sequence = new AtomicInteger();
				try {
					// Pool size is half the processors clamped to 2..4, e.g. 3 processors give 2
					// threads and 16 give 4.
					workers = Executors.newFixedThreadPool(
							Math.clamp(Runtime.getRuntime().availableProcessors() / 2, 2, 4),
							runnable -> {
								Thread thread = new Thread(
										runnable, "Omni effect geometry-"
										+ sequence.incrementAndGet());
								thread.setDaemon(true);
								return thread;
							});
				} catch (SecurityException unavailable) {
					return null;
				}
			}
			while (outputs.size() < tasks.length) outputs.add(new PreparedColorVertices());
			Frame frame = new Frame(tasks.length, groupEnds);
			// The frame becomes active before any job is queued, so the failure paths below can
			// close it and release the slot.
			active = frame;
			INSTANCES.add(this);
			try {
				// Tasks start in the given launch order, or in index order without one.
				for (int scheduled = 0; scheduled < tasks.length; scheduled++) {
					int index = launchOrder == null ? scheduled : launchOrder[scheduled];
					Consumer<VertexConsumer> task = tasks[index];
					PreparedColorVertices output = outputs.get(index);
					// Each job resets its own buffer through begin(); workers write only to their
					// own index, and the buffers are read only after joinAll.
					frame.jobs[index] = CompletableFuture.runAsync(() -> task.accept(output.begin()),
							workers);
				}
				return frame;
			} catch (RejectedExecutionException | SecurityException unavailable) {
				// Join the builders already started and release the frame before giving up.
				frame.close();
				return null;
			} catch (RuntimeException | Error failure) {
				try {
					frame.close();
				} catch (RuntimeException | Error joining) {
					failure.addSuppressed(joining);
				}
				throw failure;
			}
		}
	}

	public final class Frame implements AutoCloseable {
		private final CompletableFuture<?>[] jobs;
		private final boolean[] submitted;
		private final int[] groupEnds;
		private boolean ready;
		private boolean closed;
		private boolean appendFailed;

		private Frame(int tasks, int[] groupEnds) {
			jobs = new CompletableFuture<?>[tasks];
			submitted = new boolean[tasks];
			this.groupEnds = groupEnds;
		}

		/**
		 * Waits for every started job even after one fails, so no worker is still writing when
		 * buffers are read or freed; the first failure is wrapped and later ones are suppressed
		 * onto it.
		 */
		private void joinAll() {
			CompletionException failure = null;
			for (CompletableFuture<?> job : jobs) {
				if (job == null) continue;
				try {
					job.join();
				} catch (CompletionException error) {
					if (failure == null) failure = new CompletionException(
							"Effect geometry preparation failed", error);
					else failure.addSuppressed(error);
				}
			}
			if (failure != null) throw failure;
		}

		public void submit(int passIndex, VertexConsumer target) {
			if (groupEnds == null) {
				submitRange(passIndex, passIndex + 1, target);
				return;
			}
			Objects.checkIndex(passIndex, groupEnds.length);
			// With groups, a pass index selects one group, e.g. groupEnds {2, 5} and pass 1 submit
			// tasks [2,5); without groups, pass i is task i alone.
			submitRange(passIndex == 0 ? 0 : groupEnds[passIndex - 1], groupEnds[passIndex],
					target);
		}

		public void submitRange(int fromInclusive, int toExclusive, VertexConsumer target) {
			Objects.requireNonNull(target, "target");
			synchronized (LIFECYCLE) {
				if (closed || active != this) throw new IllegalStateException(
						"Geometry frame is closed");
				Objects.checkFromToIndex(fromInclusive, toExclusive, jobs.length);
				if (fromInclusive == toExclusive) throw new IllegalArgumentException(
						"Empty geometry submission range");
				// Partial append may already have published vertices from an
				// earlier range. Re-sending from the beginning would duplicate
				// geometry, so one bad append permanently cancels the frame.
				if (appendFailed) throw new IllegalStateException(
						"Prepared geometry cannot be appended again");
				// All flags are checked before any is set, so a rejected call marks nothing.
				for (int i = fromInclusive; i < toExclusive; i++) {
					if (submitted[i]) throw new IllegalStateException(
							"Prepared geometry cannot be appended again");
				}
				// The first submission waits for all jobs, not just the requested range, and
				// requires each buffer to hold whole quads: a count of 6 gives 6 & 3 = 2 and
				// fails. If this throws, ready stays false and the next call joins again.
				if (!ready) {
					joinAll();
					for (int i = 0; i < jobs.length; i++) {
						if ((outputs.get(i).count() & 3) != 0) throw new IllegalStateException(
								"Incomplete prepared color quad in task " + i);
					}
					ready = true;
				}
				// Ranges are marked before appending, so a failed append still counts them as
				// sent.
				for (int i = fromInclusive; i < toExclusive; i++) submitted[i] = true;
				// Commit the whole prepared range under one consumer transaction.
				try (SingularityShaderVertices.Batch batch = SingularityShaderVertices.batch(target)) {
					for (int i = fromInclusive; i < toExclusive; i++) outputs.get(i).submit(target);
				} catch (RuntimeException | Error failure) {
					appendFailed = true;
					throw failure;
				}
			}
		}

		@Override
		public void close() {
			synchronized (LIFECYCLE) {
				// Closing twice is harmless.
				if (closed) return;
				try {
					joinAll();
				} finally {
					// Runs in finally so a failed join still frees the instance for a new launch.
					closed = true;
					if (active == this) active = null;
				}
			}
		}
	}

	@Override
	public void close() {
		synchronized (LIFECYCLE) {
			try {
				if (active != null) active.close();
			} finally {
				for (PreparedColorVertices output : outputs) output.close();
				outputs.clear();
				INSTANCES.remove(this);
			}
		}
	}

	public static void clear() {
		synchronized (LIFECYCLE) {
			Throwable failure = null;
			// Iterates over a copy because each close removes the instance from INSTANCES.
			for (ParallelEffectGeometry instance : new ArrayList<>(INSTANCES)) {
				try {
					instance.close();
				} catch (RuntimeException | Error error) {
					if (failure == null) failure = error;
					else if (failure != error) failure.addSuppressed(error);
				}
			}
			// shutdown lets already queued jobs finish; nulling the field makes the next launch
			// create a new pool.
			if (workers != null) workers.shutdown();
			workers = null;
			// The first close failure is rethrown only after every instance is closed and the pool
			// is shut down.
			if (failure instanceof RuntimeException error) throw error;
			if (failure instanceof Error error) throw error;
		}
	}
}
