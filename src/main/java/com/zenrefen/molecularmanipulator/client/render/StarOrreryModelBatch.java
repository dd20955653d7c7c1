/*
 * Captures a pass of model draws, transforms their meshes into native vertex output on a shared
 * worker pool, then replays them in capture order into Sodium vertex writers. Calls must go begin,
 * then add for each draw, then seal, then openCursor and one submit per draw, then close. Draw
 * slots and their native outputs survive close so the next pass can reuse them; only release or
 * the static clear frees them. All batches share a registry of unreleased instances and a lazily
 * created executor, and clear tears down both.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.ModelResourceLocation;

import org.lwjgl.system.MemoryStack;

final class StarOrreryModelBatch implements AutoCloseable {

    /**
     * 64L << 20 is 64 MiB, the cap on the summed byte cost of captured meshes in one pass.
     */
    private static final long MAX_CAPTURED_BYTES = 64L << 20;
    private static final int MAX_CAPTURED_DRAWS = 512;

    private static final Object EXECUTOR_LOCK = new Object();
    private static final Object REGISTRY_LOCK = new Object();
    /**
     * Every constructed batch stays here until release, so clear can free the native outputs of
     * batches nobody released.
     */
    private static final ArrayList<StarOrreryModelBatch> ACTIVE = new ArrayList<>();
    private static ExecutorService workers;

    private final ArrayList<Draw> draws = new ArrayList<>();

    private long bytes;
    private int count;
    private State state = State.NEW;
    private boolean cursorIssued;
    private boolean released;

    StarOrreryModelBatch() {
        synchronized (REGISTRY_LOCK) {
            ACTIVE.add(this);
        }
    }

    StarOrreryModelBatch begin() {
        // Returns null instead of throwing, both after release and while a pass is still open or
        // sealed; NEW and CLOSED batches may begin.
        if (released || state == State.OPEN || state == State.SEALED) return null;
        if (Runtime.getRuntime().availableProcessors() < 4 || !SodiumVertexBatch.available()) return null;

        state = State.OPEN;
        // The draws list is deliberately kept so earlier slots and their outputs are reused.
        count = 0;
        bytes = 0L;
        cursorIssued = false;
        return this;
    }

    boolean add(
        ModelResourceLocation model,
        RenderType type,
        List<BakedQuad> quads,
        StarOrreryModelCache.Mesh mesh,
        PoseStack.Pose pose,
        int light,
        float brightness,
        float alpha
    ) {
        if (state != State.OPEN) {
            throw new IllegalStateException("Model batch is not capturing");
        }

        // A zero-byte mesh still costs one, so the byte budget always moves.
        long cost = Math.max(1L, mesh.bytes());
        // The budget test subtracts instead of adding so it cannot overflow; with bytes at 64 MiB
        // minus 10 and a cost of 20 the draw is refused and nothing is captured.
        if (count >= MAX_CAPTURED_DRAWS || bytes > MAX_CAPTURED_BYTES - cost) return false;

        Draw draw;
        // Reusing an existing slot keeps its native output when the mesh is unchanged.
        if (count < draws.size()) {
            draw = draws.get(count);
        } else {
            draw = new Draw();
            draws.add(draw);
        }
        draw.capture(model, type, quads, mesh, pose, light, brightness, alpha);
        bytes += cost;
        count++;
        return true;
    }

    int count() {
        return count;
    }

    boolean usable() {
        return state == State.SEALED && count > 0;
    }

    boolean seal() {
        if (state != State.OPEN) return false;
        state = State.SEALED;
        // Slots left over from a larger earlier pass are dropped and their outputs freed before
        // any job starts.
        trimToCount();

        ExecutorService executor = executor();
        for (int i = 0; i < count; i++) {
            Draw draw = draws.get(i);
            // Each draw transforms into its own output on a worker; submit later waits on just
            // that draw's job.
            draw.job = CompletableFuture.runAsync(draw::transform, executor);
        }
        return true;
    }

    Cursor openCursor() {
        // Only one cursor is handed out per sealed pass.
        if (state != State.SEALED || cursorIssued) return null;
        cursorIssued = true;
        return new Cursor(this);
    }

    private boolean submit(
        Cursor cursor,
        ModelResourceLocation model,
        RenderType type,
        List<BakedQuad> quads,
        int light,
        float brightness,
        float alpha,
        MultiBufferSource buffers
    ) {
        if (state != State.SEALED || cursor.batch != this || cursor.closed || cursor.index >= count) {
            return false;
        }

        // The index advances even on a mismatch, so the next submit is compared with the following
        // slot.
        Draw draw = draws.get(cursor.index++);
        if (!draw.matches(model, type, quads, light, brightness, alpha)) {
            // Waiting here means no worker is still writing into this slot's output once submit
            // returns.
            discard(draw);
            return false;
        }

        // Blocks until this draw's transform finishes; a failed or cancelled job surfaces as
        // IllegalStateException.
        draw.await();
        StarOrreryModelCache.Mesh.Output output = draw.output;
        StarOrreryModelCache.Mesh mesh = draw.mesh;
        if (output == null || mesh == null) {
            throw new IllegalStateException("Prepared star_orrery model draw has no native output");
        }

        VertexConsumer consumer = buffers.getBuffer(type);
        SodiumVertexBatch.Writer writer = SodiumVertexBatch.of(consumer);
        // A missing writer or a vertex format different from the mesh's returns false without
        // writing anything.
        if (writer == null || writer.format() != mesh.format) return false;

        // The stack frame is popped when the block exits, so any scratch memory the writer takes
        // from it is released.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            writer.push(stack, output.address(), mesh.count);
            return true;
        } catch (RuntimeException | Error failure) {
            throw new IllegalStateException("Cannot append prepared star_orrery model " + model, failure);
        }
    }

    private static void discard(Draw draw) {
        draw.await();
    }

    @Override
    public void close() {
        // Taken before any state changes, because only an open or sealed pass has slots that still
        // need trimming.
        boolean capturing = state == State.OPEN || state == State.SEALED;
        // Every pending transform is joined before slots are trimmed or cleared, so no worker is
        // still writing into an output that gets freed.
        Throwable failure = joinAll();
        if (capturing) trimToCount();
        state = State.CLOSED;
        count = 0;
        cursorIssued = false;
        // Only per-pass references are dropped; mesh and output stay for reuse by the next begin.
        for (Draw draw : draws) draw.clearCapture();
        rethrow(failure);
    }

    void release() {
        Throwable failure;
        synchronized (REGISTRY_LOCK) {
            // Makes release idempotent and, via the released flag, stops any later begin.
            if (released) return;
            released = true;
            ACTIVE.remove(this);
            failure = null;
        }

        try {
            close();
        } catch (RuntimeException | Error error) {
            failure = error;
        }

        // Every output is freed even if close threw; the first failure is rethrown with later ones
        // suppressed.
        for (Draw draw : draws) {
            draw.clearCapture();
            try {
                draw.freeOutput();
            } catch (RuntimeException | Error error) {
                if (failure == null) {
                    failure = error;
                } else if (error != failure) {
                    failure.addSuppressed(error);
                }
            }
        }
        draws.clear();
        rethrow(failure);
    }

    static void clear() {
        ArrayList<StarOrreryModelBatch> active;
        synchronized (REGISTRY_LOCK) {
            // A snapshot is released outside the lock, so the lock is not held while joining jobs
            // or freeing memory.
            active = new ArrayList<>(ACTIVE);
            ACTIVE.clear();
        }

        Throwable failure = null;
        for (StarOrreryModelBatch batch : active) {
            try {
                batch.release();
            } catch (RuntimeException | Error error) {
                if (failure == null) {
                    failure = error;
                } else if (error != failure) {
                    failure.addSuppressed(error);
                }
            }
        }

        ExecutorService stale;
        synchronized (EXECUTOR_LOCK) {
            stale = workers;
            workers = null;
        }
        // Shutdown lets queued transforms finish; the next seal builds a fresh pool.
        if (stale != null) stale.shutdown();
        rethrow(failure);
    }

    private void trimToCount() {
        while (draws.size() > count) {
            Draw draw = draws.remove(draws.size() - 1);
            draw.freeOutput();
        }
    }

    /**
     * Collects the first failure and attaches later distinct ones as suppressed, continuing so
     * every job is joined.
     */
    private Throwable joinAll() {
        Throwable failure = null;
        for (Draw draw : draws) {
            try {
                draw.await();
            } catch (RuntimeException | Error error) {
                if (failure == null) {
                    failure = error;
                } else if (error != failure) {
                    failure.addSuppressed(error);
                }
            }
        }
        return failure;
    }

    /**
     * Null is a no-op; only unchecked throwables are ever collected, so nothing else needs
     * handling.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException error) throw error;
        if (failure instanceof Error error) throw error;
    }

    private static ExecutorService executor() {
        synchronized (EXECUTOR_LOCK) {
            if (workers == null || workers.isShutdown()) {
                AtomicInteger sequence = new AtomicInteger();
                // A quarter of the processors, held between 2 and 4: 8 cores give 2 threads, 24
                // cores give 4 instead of 6.
                int threads = Math.clamp(Runtime.getRuntime().availableProcessors() / 4, 2, 4);
                workers = Executors.newFixedThreadPool(threads, task -> {
                    Thread thread = new Thread(task, "Omni model geometry-" + sequence.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if the pool is never shut down.
                    thread.setDaemon(true);
                    return thread;
                });
            }
            return workers;
        }
    }

    private enum State {
        NEW,
        OPEN,
        SEALED,
        CLOSED
    }

    /**
     * Walks the sealed draws in capture order; each submit consumes one slot whether it matches or
     * not.
     */
    static final class Cursor implements AutoCloseable {
        private final StarOrreryModelBatch batch;
        private int index;
        private boolean closed;

        private Cursor(StarOrreryModelBatch batch) {
            this.batch = batch;
        }

        boolean submit(
            ModelResourceLocation model,
            RenderType type,
            List<BakedQuad> quads,
            int light,
            float brightness,
            float alpha,
            MultiBufferSource buffers
        ) {
            return batch.submit(this, model, type, quads, light, brightness, alpha, buffers);
        }

        @Override
        public void close() {
            // Closing only blocks further submits through this cursor; the batch itself stays
            // sealed.
            closed = true;
        }
    }

    private static final class Draw {
        private ModelResourceLocation model;
        private RenderType type;
        private List<BakedQuad> quads;
        private StarOrreryModelCache.Mesh mesh;
        private PoseStack.Pose pose;
        private int light;
        private float brightness;
        private float alpha;
        private StarOrreryModelCache.Mesh.Output output;
        private CompletableFuture<Void> job;

        private void capture(
            ModelResourceLocation model,
            RenderType type,
            List<BakedQuad> quads,
            StarOrreryModelCache.Mesh mesh,
            PoseStack.Pose pose,
            int light,
            float brightness,
            float alpha
        ) {
            // A new native output is made only when the mesh changes, and the old one is closed
            // after the swap.
            if (this.mesh != mesh) {
                StarOrreryModelCache.Mesh.Output replacement = mesh.newOutput();
                StarOrreryModelCache.Mesh.Output previous = output;
                output = replacement;
                this.mesh = mesh;
                if (previous != null) previous.close();
            }

            this.model = model;
            this.type = type;
            this.quads = quads;
            // The pose is copied once and then overwritten in place, so later changes to the
            // caller's stack do not reach the captured matrices.
            if (this.pose == null) {
                this.pose = pose.copy();
            } else {
                this.pose.pose().set(pose.pose());
                this.pose.normal().set(pose.normal());
            }
            this.light = light;
            this.brightness = brightness;
            this.alpha = alpha;
            // Cleared here and set by seal, so a recaptured slot never carries a job from an
            // earlier pass.
            this.job = null;
        }

        private boolean matches(
            ModelResourceLocation model,
            RenderType type,
            List<BakedQuad> quads,
            int light,
            float brightness,
            float alpha
        ) {
            // Model compares by equals, type and quads by identity, and floats by bit pattern, so
            // NaN matches NaN while 0.0 and -0.0 differ.
            return this.model.equals(model)
                && this.type == type
                && this.quads == quads
                && this.light == light
                && Float.floatToIntBits(this.brightness) == Float.floatToIntBits(brightness)
                && Float.floatToIntBits(this.alpha) == Float.floatToIntBits(alpha);
        }

        private void transform() {
            mesh.transform(output, pose, light, brightness, alpha);
        }

        private void await() {
            // The job is taken and nulled first, so each future is joined at most once and a
            // second await returns at once.
            CompletableFuture<Void> pending = job;
            job = null;
            if (pending == null) return;
            try {
                pending.join();
            } catch (CompletionException | CancellationException failure) {
                throw new IllegalStateException("Cannot transform prepared star_orrery model draw", failure);
            }
        }

        private void clearCapture() {
            model = null;
            type = null;
            quads = null;
            pose = null;
            job = null;
            light = 0;
            // Brightness and alpha return to 1 rather than 0 as their neutral values.
            brightness = 1F;
            alpha = 1F;
        }

        private void freeOutput() {
            StarOrreryModelCache.Mesh.Output value = output;
            output = null;
            // Clearing the mesh as well forces the next capture into this slot to allocate a new
            // output.
            mesh = null;
            if (value != null) value.close();
        }
    }
}
