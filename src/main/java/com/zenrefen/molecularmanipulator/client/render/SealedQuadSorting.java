/*
 * Computes one centroid per quad from a packed vertex buffer, taking the midpoint of its first and
 * third vertex, and writes triangle indices that draw the quads in the order a VertexSorting
 * returns. sortNow does this at once on the caller's thread. Pool instead runs the sort as a Job
 * on an executor, but only while it is open, below maxJobs and within a byte budget. The worker
 * sorts a private float copy of the centroids (Snapshot) into its own ByteBufferBuilder, held by
 * OwnedIndices until Job.close frees it and hands the reservation back through Pool.release.
 * Pool.close stops admissions, waits for outstanding jobs and then shuts the executor down.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

/**
 * Copies quad centroids and the requested sorting into a bounded worker task.
 * Completion only records the reordered indices.
 */
public final class SealedQuadSorting {
    private SealedQuadSorting() {
    }

    /**
     * Builds the sort state on the calling thread without the float copy; quadCount rejects other
     * formats and short buffers before any memory is read.
     */
    static MeshData.SortState capture(ByteBuffer vertices, MeshData.DrawState draw) {
        return capture(vertices, draw, quadCount(vertices, draw), null);
    }

    private static int quadCount(ByteBuffer vertices, MeshData.DrawState draw) {
        if (!GpuEffectSorting.owns(draw)) {
            throw new IllegalArgumentException("Expected the owned compact quad format");
        }
        // The long multiplication keeps the size check from overflowing int for large vertex
        // counts.
        if (draw.vertexCount() < 0
                || (long) draw.vertexCount() * draw.format().getVertexSize() > vertices.remaining()) {
            throw new IllegalArgumentException("Incomplete compact vertex buffer");
        }
        // Integer division drops any vertices past a multiple of four, so 10 vertices give 2
        // quads.
        return draw.vertexCount() / 4;
    }

    /**
     * Reads native memory from the buffer's address at its current position, taking the first
     * three floats of each vertex as x, y and z.
     */
    private static MeshData.SortState capture(
            ByteBuffer vertices, MeshData.DrawState draw, int quads, float[] positions
    ) {
        int stride = draw.format().getVertexSize();
        Vector3f[] centroids = new Vector3f[quads];
        long start = MemoryUtil.memAddress(vertices);
        for (int quad = 0; quad < quads; quad++) {
            // With a 16-byte stride, quad 3 starts 3*16*4 = 192 bytes in and its opposite corner
            // (vertex 2) lies 32 bytes further, so the average is the centre of the diagonal.
            long first = start + (long) quad * stride * 4L;
            long opposite = first + stride * 2L;
            float x = (MemoryUtil.memGetFloat(first) + MemoryUtil.memGetFloat(opposite)) / 2.0F;
            float y = (MemoryUtil.memGetFloat(first + 4L) + MemoryUtil.memGetFloat(opposite + 4L)) / 2.0F;
            float z = (MemoryUtil.memGetFloat(first + 8L) + MemoryUtil.memGetFloat(opposite + 8L)) / 2.0F;
            centroids[quad] = new Vector3f(x, y, z);
            // The optional flat copy is filled in the same pass, so Pool.tryCapture needs no
            // second walk over the centroids.
            if (positions != null) {
                positions[quad * 3] = x;
                positions[quad * 3 + 1] = y;
                positions[quad * 3 + 2] = z;
            }
        }
        return new MeshData.SortState(centroids, draw.indexType());
    }

    /** Captured sort state plus its submitted job, or a null job when submission was unavailable. */
    record Captured(MeshData.SortState state, Job job) { }

    static ByteBufferBuilder.Result sortNow(
            MeshData.SortState state, ByteBufferBuilder destination, VertexSorting sorting
    ) {
        // Synchronous path: the indices are written into the caller's destination builder.
        return write(destination, sorting.sort(state.centroids()), state.indexType());
    }

    /**
     * Each quad becomes triangles (0,1,2) and (2,3,0) of its own four vertices, emitted in sorted
     * order; order [2,0] with SHORT gives 8,9,10,10,11,8 then 0,1,2,2,3,0, 24 bytes in all.
     */
    private static ByteBufferBuilder.Result write(
            ByteBufferBuilder destination, int[] order, VertexFormat.IndexType type
    ) {
        // Exactly the bytes the loop writes are reserved, so the pointer never passes the
        // reservation.
        long pointer = destination.reserve(indexBytes(order.length, type));
        if (type == VertexFormat.IndexType.SHORT) {
            for (int quad : order) {
                int first = quad * 4;
                MemoryUtil.memPutShort(pointer, (short) first);
                MemoryUtil.memPutShort(pointer + 2L, (short) (first + 1));
                MemoryUtil.memPutShort(pointer + 4L, (short) (first + 2));
                MemoryUtil.memPutShort(pointer + 6L, (short) (first + 2));
                MemoryUtil.memPutShort(pointer + 8L, (short) (first + 3));
                MemoryUtil.memPutShort(pointer + 10L, (short) first);
                pointer += 12L;
            }
        } else if (type == VertexFormat.IndexType.INT) {
            for (int quad : order) {
                int first = quad * 4;
                MemoryUtil.memPutInt(pointer, first);
                MemoryUtil.memPutInt(pointer + 4L, first + 1);
                MemoryUtil.memPutInt(pointer + 8L, first + 2);
                MemoryUtil.memPutInt(pointer + 12L, first + 2);
                MemoryUtil.memPutInt(pointer + 16L, first + 3);
                MemoryUtil.memPutInt(pointer + 20L, first);
                pointer += 24L;
            }
        } else {
            throw new IllegalArgumentException("Unsupported quad index type: " + type);
        }
        // Only SHORT and INT are handled; any other type throws above before build.
        return destination.build();
    }

    private static int indexBytes(int quads, VertexFormat.IndexType type) {
        // Six indices per quad; multiplyExact throws ArithmeticException instead of wrapping, e.g.
        // 1000 quads of INT need 1000*6*4 = 24000 bytes.
        return Math.multiplyExact(Math.multiplyExact(quads, 6), type.bytes);
    }

    static long reservationBytes(MeshData.SortState state) {
        return reservationBytes(state.centroids().length, state.indexType());
    }

    /**
     * Conservative estimate of the bytes a job retains: a fixed allowance plus
     * a per-quad share for the coordinate copy and reordered indices.
     */
    static long reservationBytes(int quads, VertexFormat.IndexType type) {
        // The int count is widened by the long factor, so this cannot overflow int; 100 quads of
        // SHORT reserve 4096 + 100*(96+12) = 14896 bytes.
        return 4096L + quads * (96L + 6L * type.bytes);
    }

    /**
     * Immutable input handed to the worker: centroids flattened as x,y,z triples, with the index
     * type and the sorting to apply.
     */
    private record Snapshot(float[] positions, VertexFormat.IndexType type, VertexSorting sorting) {
        /**
         * Used for states captured earlier, so the worker reads its own floats rather than the
         * caller's Vector3f objects.
         */
        static Snapshot copy(MeshData.SortState state, VertexSorting sorting) {
            Vector3f[] source = state.centroids();
            float[] positions = new float[Math.multiplyExact(source.length, 3)];
            for (int index = 0; index < source.length; index++) {
                Vector3f value = source[index];
                positions[index * 3] = value.x;
                positions[index * 3 + 1] = value.y;
                positions[index * 3 + 2] = value.z;
            }
            return new Snapshot(positions, state.indexType(), sorting);
        }

        /**
         * Runs on the worker thread; it rebuilds vectors because VertexSorting.sort takes
         * Vector3f, and a capacity of at least 1 lets zero quads still allocate a builder.
         */
        OwnedIndices sort() {
            Vector3f[] centroids = new Vector3f[positions.length / 3];
            for (int index = 0; index < centroids.length; index++) {
                centroids[index] = new Vector3f(
                        positions[index * 3],
                        positions[index * 3 + 1],
                        positions[index * 3 + 2]
                );
            }
            int[] order = sorting.sort(centroids);
            ByteBufferBuilder storage = new ByteBufferBuilder(Math.max(1, indexBytes(order.length, type)));
            try {
                return new OwnedIndices(storage, write(storage, order, type));
            } catch (RuntimeException | Error failure) {
                storage.close();
                throw failure;
            }
        }
    }

    /**
     * Pairs the built index result with the builder that backs it; close frees the result first
     * and, through finally, the builder even if that throws.
     */
    private record OwnedIndices(ByteBufferBuilder storage, ByteBufferBuilder.Result result)
            implements AutoCloseable {
        @Override
        public void close() {
            try {
                if (result != null) {
                    result.close();
                }
            } finally {
                storage.close();
            }
        }
    }

    /** A submitted quad reordering. Deterministic release is mandatory for success or cancellation. */
    public static final class Job implements AutoCloseable {
        /**
         * Pool whose budget receives the bytes back on close.
         */
        private final Pool owner;
        private final long bytes;
        /**
         * Completed exactly once, by run on the worker or by submit when the executor refuses the
         * task.
         */
        private final CompletableFuture<OwnedIndices> completion = new CompletableFuture<>();
        /**
         * Guarded by this job's monitor; every public method is synchronized.
         */
        private boolean closed;

        private Job(Pool owner, long bytes) {
            this.owner = owner;
            this.bytes = bytes;
        }

        /**
         * Catching Throwable keeps any failure in the future, where join rethrows it as
         * CompletionException instead of losing it in the executor.
         */
        private void run(Snapshot snapshot) {
            try {
                completion.complete(snapshot.sort());
            } catch (Throwable failure) {
                completion.completeExceptionally(failure);
            }
        }

        /**
         * Blocks until the worker finishes; the returned result stays owned by the job and is
         * valid only until close.
         */
        public synchronized ByteBufferBuilder.Result result() {
            if (closed) {
                throw new IllegalStateException("Sealed quad sorting has been released");
            }
            return completion.join().result();
        }

        /**
         * Used by Pool.close to wait for a worker without taking its result or rethrowing its
         * failure.
         */
        private synchronized void awaitCompletion() {
            if (closed) {
                return;
            }
            try {
                completion.join();
            } catch (CompletionException ignored) {
                // Cancellation discards its result; the failure remains with the job.
            }
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            try {
                OwnedIndices output;
                try {
                    output = completion.join();
                } catch (CompletionException failed) {
                    // A failed sort owns nothing to free; the finally still marks the job closed
                    // and returns its bytes.
                    return;
                }
                output.close();
            } finally {
                // Both paths reach this finally, so every close of an open job releases its
                // reservation exactly once; later calls return early.
                closed = true;
                owner.release(this);
            }
        }
    }
    /** Tracks and bounds submitted quad-sorting work. */
    static final class Pool implements AutoCloseable {
        private final ExecutorService workers;
        private final int maxJobs;
        private final long maxBytes;
        /**
         * active and reservedBytes are guarded by this pool's monitor and change only in submit
         * and release.
         */
        private final Set<Job> active = new HashSet<>();
        private long reservedBytes;
        private boolean closed;

        Pool(ExecutorService workers, int maxJobs, long maxBytes) {
            this.workers = workers;
            this.maxJobs = maxJobs;
            this.maxBytes = maxBytes;
        }

        /**
         * Returns null when over capacity, before any copy is made; otherwise the state is always
         * returned, with a null job if the executor refused it.
         */
        synchronized Captured tryCapture(
                ByteBuffer vertices, MeshData.DrawState draw, VertexSorting sorting
        ) {
            int quads = quadCount(vertices, draw);
            long bytes = reservationBytes(quads, draw.indexType());
            if (!hasCapacity(bytes)) {
                return null;
            }
            float[] positions = new float[Math.multiplyExact(quads, 3)];
            MeshData.SortState state = capture(vertices, draw, quads, positions);
            return new Captured(state, submit(new Snapshot(positions, draw.indexType(), sorting), bytes));
        }

        synchronized Job trySubmit(MeshData.SortState state, VertexSorting sorting) {
            long bytes = reservationBytes(state);
            if (!hasCapacity(bytes)) {
                return null;
            }
            return submit(Snapshot.copy(state, sorting), bytes);
        }

        /**
         * Comparing against maxBytes - reservedBytes avoids overflowing the sum; with 65536 max
         * and 60000 reserved, a 14896-byte job is refused since 14896 > 5536.
         */
        private boolean hasCapacity(long bytes) {
            return !closed
                    && active.size() < maxJobs
                    && bytes <= maxBytes - reservedBytes;
        }

        /**
         * The job is registered and its bytes reserved before execute, so release always finds it,
         * even if the worker finishes at once.
         */
        private Job submit(Snapshot snapshot, long bytes) {
            Job job = new Job(this, bytes);
            active.add(job);
            reservedBytes += bytes;
            try {
                workers.execute(() -> job.run(snapshot));
                return job;
            } catch (RejectedExecutionException | SecurityException unavailable) {
                // Rejection is not an error: the failed completion makes close skip the output and
                // free the reservation, and null tells the caller to sort some other way.
                job.completion.completeExceptionally(unavailable);
                job.close();
                return null;
            } catch (RuntimeException | Error failure) {
                job.completion.completeExceptionally(failure);
                job.close();
                throw failure;
            }
        }

        private synchronized void release(Job job) {
            // The remove check stops a second release of the same job from subtracting its bytes
            // twice.
            if (active.remove(job)) {
                reservedBytes -= job.bytes;
            }
        }

        synchronized boolean isClosed() {
            return closed;
        }

        synchronized int activeJobs() {
            return active.size();
        }

        synchronized long reservedBytes() {
            return reservedBytes;
        }

        @Override
        public void close() {
            ArrayList<Job> jobs;
            Throwable failure = null;
            synchronized (this) {
                closed = true;
                jobs = new ArrayList<>(active);
            }
            try {
                for (Job job : jobs) {
                    try {
                        // Jobs stay in active until their holders close them; this only waits for
                        // each worker to finish.
                        job.awaitCompletion();
                    } catch (RuntimeException | Error error) {
                        if (failure == null) {
                            failure = error;
                        } else if (error != failure) {
                            failure.addSuppressed(error);
                        }
                    }
                }
            } finally {
                // shutdown runs even if a wait failed; it does not wait for tasks to end.
                workers.shutdown();
            }
            // The first failure is rethrown with its real type and any others attached as
            // suppressed.
            if (failure instanceof RuntimeException error) {
                throw error;
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }
    }
}
