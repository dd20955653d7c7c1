/*
 * Builds star orrery vertex geometry on a small daemon thread pool and hands it to vertex
 * consumers later in the frame. start snapshots its inputs into an Input. It then submits three
 * Anchors tasks, covering ring ranges from 0, 3 and 6, plus one Traces task, and returns the
 * single reused Frame. The caller appends the crystal, glow and optional rain passes, each at most
 * once; the first append waits for all workers. Closing the frame clears busy, which must happen
 * before another start succeeds. Each Output keeps its buffers between frames and records whether
 * the last consumer accepted prepared colors, which decides how the next frame is built.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/// Builds star_orrery CPU geometry on background workers. Worker failures are
/// rethrown when the frame is first submitted or closed.
final class StarOrreryParallelEffects implements AutoCloseable {
    /**
     * Placeholder for slots with no task yet, so joining them returns immediately.
     */
    private static final CompletableFuture<Void> DONE = CompletableFuture.completedFuture(null);

    /**
     * Created on the first start that passes canStart and shut down by close.
     */
    private ExecutorService workers;
    /**
     * One frame is reused; its outputs keep their buffers across frames.
     */
    private final Frame frame = new Frame();
    /**
     * True from a successful start until Frame.close, so canStart refuses to start a second frame
     * while one is open.
     */
    private boolean busy;

    /**
     * Rain geometry is prepared on the CPU unless the caller passes false.
     */
    Frame start(final PoseStack poseStack, final int litRings, final int quality, final Vec3 camera,
                final float time, final float flowTime, final double distanceSqr, final boolean detailed) {
        return start(poseStack, litRings, quality, camera, time, flowTime, distanceSqr, detailed, true);
    }

    Frame start(final PoseStack poseStack, final int litRings, final int quality, final Vec3 camera,
                final float time, final float flowTime, final double distanceSqr, final boolean detailed,
                final boolean prepareRain) {
        // Checked before capturing the layout, so nothing is captured when the frame would be
        // refused.
        if (!canStart(litRings)) return null;
        // The layout is captured only while some output still needs full attributes; when all
        // prefer colors, null is passed and every output builds colors only.
        final SingularityVertexLayout.State attributes = frame.needsAttributes(prepareRain)
                ? SingularityVertexLayout.captureLevel() : null;
        return startCaptured(poseStack, litRings, quality, camera, time, flowTime, distanceSqr, detailed,
                attributes, prepareRain);
    }

    /// Starts a frame from an already captured vertex layout state.
    Frame startCaptured(final PoseStack poseStack, final int litRings, final int quality,
                                 final Vec3 camera, final float time, final float flowTime,
                                 final double distanceSqr, final boolean detailed,
                                 final SingularityVertexLayout.State attributes) {
        // The public overload always prepares rain.
        return startCaptured(poseStack, litRings, quality, camera, time, flowTime, distanceSqr, detailed,
                attributes, true);
    }

    private Frame startCaptured(final PoseStack poseStack, final int litRings, final int quality,
                                 final Vec3 camera, final float time, final float flowTime,
                                 final double distanceSqr, final boolean detailed,
                                 final SingularityVertexLayout.State attributes, final boolean prepareRain) {
        // Rechecked here because the public startCaptured enters without going through start.
        if (!canStart(litRings)) return null;
        // The pose is copied, so workers never see later changes to the caller's PoseStack.
        final Input input = new Input(new Matrix4f(poseStack.last().pose()), litRings, quality, camera, time,
                flowTime, distanceSqr, detailed, attributes, prepareRain);
        if (workers == null) {
            final AtomicInteger sequence = new AtomicInteger();
            // One thread per four processors, limited to 2 to 4 threads, e.g. 8 cores give 2
            // threads and 32 cores give 4. Threads are daemons with an increasing numbered name.
            workers = Executors.newFixedThreadPool(Math.clamp(Runtime.getRuntime().availableProcessors() / 4, 2, 4),
                    task -> {
                        final Thread thread = new Thread(task, "Omni geometry-" + sequence.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    });
        }
        // Every future is reset to DONE before any submission, so a failure partway through leaves
        // only real or completed futures to join.
        frame.begin(prepareRain);
        // busy is set before submitting, so the catch below can clear it through frame.close.
        busy = true;
        try {
            for (Anchors task : frame.anchors) {
                task.future = CompletableFuture.runAsync(() -> task.prepare(input), workers);
            }
            frame.traces.future = CompletableFuture.runAsync(() -> frame.traces.prepare(input), workers);
        } catch (RuntimeException | Error submitFailure) {
            try {
                frame.close();
            } catch (RuntimeException | Error joinFailure) {
                submitFailure.addSuppressed(joinFailure);
            }
            throw submitFailure;
        }
        return frame;
    }

    /**
     * Needs no open frame, at least 6 lit rings and at least 4 processors; otherwise start returns
     * null.
     */
    private boolean canStart(final int litRings) {
        return !busy && litRings >= 6 && Runtime.getRuntime().availableProcessors() >= 4;
    }

    private record Input(
            Matrix4f pose,
            int litRings,
            int quality,
            Vec3 camera,
            float time,
            float flowTime,
            double distanceSqr,
            boolean detailed,
            SingularityVertexLayout.State attributes,
            boolean prepareRain
    ) {
        /**
         * Each task builds its own PoseStack from the copied pose, so workers never share stack
         * state.
         */
        PoseStack poseStack() {
            PoseStack poseStack = new PoseStack();
            poseStack.last().pose().set(pose);
            return poseStack;
        }
    }

    final class Frame implements AutoCloseable {
        /**
         * Ranges are capped by litRings, e.g. 7 lit rings give 0 to 3, 3 to 6 and 6 to 7.
         */
        private final Anchors[] anchors = {
                new Anchors(0), new Anchors(3), new Anchors(6)
        };
        private final Traces traces = new Traces();
        private boolean ready;
        /**
         * Starts closed, so appending before the first start throws.
         */
        private boolean closed = true;
        private boolean appendFailed;
        private boolean rainPrepared;
        /**
         * Bit mask of passes already appended: 1 crystal, 2 rain, 4 glow, 8 rain glow.
         */
        private int submitted;

        private void begin(final boolean prepareRain) {
            rainPrepared = prepareRain;
            ready = false;
            closed = false;
            appendFailed = false;
            submitted = 0;
            for (Anchors task : anchors) task.future = DONE;
            traces.future = DONE;
        }

        /**
         * True if any output that will be built this frame last saw a consumer not accepting
         * prepared colors; rain outputs count only when rain is prepared.
         */
        private boolean needsAttributes(final boolean prepareRain) {
            for (Anchors task : anchors) {
                if (!task.depth.preferColors || !task.glow.preferColors) return true;
            }
            return !traces.depth.preferColors || !traces.glow.preferColors
                    || prepareRain && (!traces.rain.preferColors || !traces.rainGlow.preferColors);
        }

        /**
         * Joins every future even after one fails, so no worker is still running when the
         * exception is thrown. Only the first failure is kept, wrapped with a message.
         */
        private void joinAll() {
            CompletionException failure = null;
            for (Anchors task : anchors) failure = join(task.future, failure);
            failure = join(traces.future, failure);
            if (failure != null) throw failure;
        }

        private CompletionException join(final CompletableFuture<Void> task, CompletionException failure) {
            try {
                task.join();
            } catch (CompletionException | CancellationException error) {
                if (failure == null) {
                    failure = new CompletionException("StarOrrery effect preparation failed", error);
                }
            }
            return failure;
        }

        /**
         * Rejects appends after close, after any failed append, or a repeated pass. The first
         * append waits for the workers; the pass bit is set only after that join succeeds.
         */
        private void beforeSubmit(final int pass) {
            if (closed) throw new IllegalStateException("StarOrrery effect frame is closed");
            if (appendFailed || (submitted & pass) != 0) {
                throw new IllegalStateException("Prepared star_orrery effects cannot be appended again");
            }
            if (!ready) {
                joinAll();
                ready = true;
            }
            submitted |= pass;
        }

        /**
         * Anchor depth geometry is appended before the trace depth geometry.
         */
        void crystal(final VertexConsumer out) {
            beforeSubmit(1);
            try {
                for (Anchors task : anchors) task.depth.submit(out);
                traces.depth.submit(out);
            } catch (RuntimeException | Error failure) {
                appendFailed = true;
                throw failure;
            }
        }

        /**
         * When rain was not prepared, its outputs hold nothing for this frame, so appending is
         * refused.
         */
        void rain(final VertexConsumer out, final boolean glow) {
            if (!rainPrepared) {
                throw new IllegalStateException("This frame delegates rain generation to the GPU");
            }
            beforeSubmit(glow ? 8 : 2);
            try {
                (glow ? traces.rainGlow : traces.rain).submit(out);
            } catch (RuntimeException | Error failure) {
                appendFailed = true;
                throw failure;
            }
        }

        /**
         * Glow appends traces first and anchors second, the reverse of the crystal order.
         */
        void glow(final VertexConsumer out) {
            beforeSubmit(4);
            try {
                traces.glow.submit(out);
                for (Anchors task : anchors) task.glow.submit(out);
            } catch (RuntimeException | Error failure) {
                appendFailed = true;
                throw failure;
            }
        }

        @Override
        public void close() {
            if (closed) return;
            try {
                if (!ready) joinAll();
            } finally {
                closed = true;
                busy = false;
            }
        }
    }

    /**
     * Holds a colors-only buffer and a full-attribute buffer, and chooses one per frame from what
     * the previous consumer accepted.
     */
    private static final class Output implements AutoCloseable {
        private final PreparedColorVertices colors = new PreparedColorVertices();
        private final PreparedEffectVertices attributes = new PreparedEffectVertices();
        private boolean fullAttributes;
        private boolean preferColors;

        VertexConsumer begin(final SingularityVertexLayout.State attributes) {
            // Full attributes are built only when a layout was captured and the last consumer did
            // not accept prepared colors; new or closed outputs start with preferColors false.
            fullAttributes = attributes != null && !preferColors;
            return fullAttributes ? this.attributes.begin(attributes) : colors.begin();
        }

        /**
         * After a full-attribute submit, the consumer is also recorded on the color buffer.
         * preferColors is then updated, and it becomes true only for a SingularityShaderVertices
         * adapter that reports accepting prepared colors.
         */
        void submit(final VertexConsumer out) {
            if (fullAttributes) {
                attributes.submit(out);
                colors.captureTarget(out);
            } else {
                colors.submit(out);
            }
            preferColors = out instanceof SingularityShaderVertices adapter && adapter.acceptsPreparedColor();
        }

        /**
         * Both flags are reset, so the next use starts again with full attributes when a layout is
         * given.
         */
        @Override
        public void close() {
            colors.close();
            attributes.close();
            preferColors = false;
            fullAttributes = false;
        }
    }

    private static final class Anchors implements AutoCloseable {
        final int from;
        final Output depth = new Output();
        final Output glow = new Output();
        CompletableFuture<Void> future;

        Anchors(final int from) {
            this.from = from;
        }

        /**
         * The depth and glow passes cover the same ring range, with the glow flag false then true.
         */
        void prepare(final Input input) {
            PoseStack poseStack = input.poseStack();
            StarOrreryAnchorEffects.renderRange(poseStack, depth.begin(input.attributes), from,
                    Math.min(from + 3, input.litRings),
                    input.quality, input.camera, input.time, false);
            StarOrreryAnchorEffects.renderRange(poseStack, glow.begin(input.attributes), from,
                    Math.min(from + 3, input.litRings),
                    input.quality, input.camera, input.time, true);
        }

        @Override
        public void close() {
            depth.close();
            glow.close();
        }
    }

    private static final class Traces implements AutoCloseable {
        final Output depth = new Output();
        final Output glow = new Output();
        final Output rain = new Output();
        final Output rainGlow = new Output();
        CompletableFuture<Void> future;

        void prepare(final Input input) {
            PoseStack poseStack = input.poseStack();
            // The visible ring count is computed once and shared by the depth and glow passes.
            int rings = StarOrreryEffects.visibleRings(input.litRings, input.quality, input.distanceSqr);
            StarOrreryEffects.render(poseStack, depth.begin(input.attributes), rings, input.time, input.detailed, false);
            StarOrreryEffects.render(poseStack, glow.begin(input.attributes), rings, input.time, input.detailed, true);
            // When rain is not prepared, the rain outputs are not begun this frame.
            if (input.prepareRain) {
                rain(input, poseStack, rain.begin(input.attributes), false);
                rain(input, poseStack, rainGlow.begin(input.attributes), true);
            }
        }

        private static void rain(final Input input, final PoseStack poseStack,
                                 final VertexConsumer out, final boolean glow) {
            // When effects are not visible at this quality and distance, the output is begun but
            // receives no vertices.
            if (!StarOrreryEffects.effectsVisible(input.quality, input.distanceSqr)) return;
            StarOrreryCoreEffects.renderRain(poseStack, out, input.litRings, input.quality, input.distanceSqr,
                    input.flowTime, glow);
            StarOrreryCoreEffects.renderBuildingRain(poseStack, out, input.litRings, input.quality, input.distanceSqr,
                    input.flowTime, input.time, glow);
        }

        @Override
        public void close() {
            depth.close();
            glow.close();
            rain.close();
            rainGlow.close();
        }
    }

    @Override
    public void close() {
        try {
            if (busy) frame.close();
        } finally {
            for (Anchors task : frame.anchors) task.close();
            frame.traces.close();
            if (workers != null) workers.shutdown();
            workers = null;
        }
    }
}
