/*
 * Decides whether quad meshes in the compute layers' format are index-sorted on the calling thread
 * or on a small background pool, and tracks each mesh's current sort. MeshState.sort asks
 * selectPool for a pool; when the pool accepts a capture with a job, the index result comes later
 * from that job, otherwise SealedQuadSorting sorts at once. The pool is one static instance: clear
 * closes it, and selectPool replaces a closed pool only after its jobs have drained. Worker
 * threads only run for vanilla's two constant sorters or for Sodium's sorters whose class shape
 * passes the checks.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.joml.Vector3f;

public final class GpuEffectSorting {
  /**
   * 1024 quads is 4096 vertices; smaller meshes are sorted synchronously.
   */
  private static final int MIN_ASYNC_QUADS = 1024;
  private static final int MAX_JOBS = 8;
  private static final long MAX_BYTES = 64L * 1024 * 1024;
  private static SealedQuadSorting.Pool pool;

  private GpuEffectSorting() {
  }

  /**
   * True for quad meshes in the compute layers' COLOR_MATERIAL_FORMAT.
   */
  public static boolean owns(MeshData.DrawState draw) {
    return draw.format() == SingularityVertexLayout.COLOR_MATERIAL_FORMAT
        && draw.mode() == VertexFormat.Mode.QUADS;
  }

  // Only sortings known to hold no mutable state may run on worker threads
  static boolean asyncSafe(VertexSorting sorting) {
    if (SafeSodium.CLASSES.contains(sorting.getClass())) {
      return true;
    }
    Class<?> type = sorting.getClass();
    // Vanilla's two constants pass only while their class is a synthetic class nested in
    // VertexSorting, so an instance of any other class in those fields is rejected.
    return (sorting == VertexSorting.DISTANCE_TO_ORIGIN || sorting == VertexSorting.ORTHOGRAPHIC_Z)
        && type.isSynthetic()
        && type.getNestHost() == VertexSorting.class;
  }

  /**
   * Returns null, meaning sort synchronously, for meshes under 1024 quads, sortings not proven
   * stateless, calls off the render thread, or a single processor. Example: 4000 vertices are 1000
   * quads and stay synchronous.
   */
  private static SealedQuadSorting.Pool selectPool(MeshData.DrawState draw, VertexSorting sorting) {
    if (draw.vertexCount() / 4 < MIN_ASYNC_QUADS || !asyncSafe(sorting) || !RenderSystem.isOnRenderThread()
        || Runtime.getRuntime().availableProcessors() < 2) {
      return null;
    }
    // A closed pool still draining its jobs cannot be replaced yet
    if (pool != null && pool.isClosed() && pool.activeJobs() != 0) {
      return null;
    }
    if (pool == null || pool.isClosed()) {
      // One worker on a two-processor machine and two on anything larger, keeping at least one
      // processor free of workers.
      int threads = Math.min(2, Runtime.getRuntime().availableProcessors() - 1);
      ThreadPoolExecutor workers = new ThreadPoolExecutor(
          threads,
          threads,
          0L,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(MAX_JOBS),
          task -> {
            // Daemon threads, so the pool never keeps the JVM from exiting.
            Thread thread = new Thread(task, "omni-sealed-effect-sort");
            thread.setDaemon(true);
            return thread;
          });
      pool = new SealedQuadSorting.Pool(workers, MAX_JOBS, MAX_BYTES);
    }
    return pool;
  }

  public static void clear() {
    // Closes the pool but keeps the reference; selectPool builds a new one once the closed pool
    // reports no active jobs.
    RenderSystem.assertOnRenderThread();
    if (pool != null) {
      pool.close();
    }
  }

  /**
   * Holds one mesh's latest sort, either a pending background job or finished indices, and
   * releases it when replaced or closed.
   */
  public static final class MeshState implements AutoCloseable {
    private final BiFunction<MeshData.DrawState, VertexSorting, SealedQuadSorting.Pool> poolSelector;
    private SealedQuadSorting.Job pending;
    private ByteBufferBuilder.Result indices;
    private boolean closed;

    public MeshState(ByteBufferBuilder.Result indices) {
      this(indices, GpuEffectSorting::selectPool);
    }

    MeshState(
        ByteBufferBuilder.Result indices,
        BiFunction<MeshData.DrawState, VertexSorting, SealedQuadSorting.Pool> poolSelector) {
      this.indices = indices;
      this.poolSelector = poolSelector;
    }

    public MeshData.SortState sort(
        ByteBuffer vertices,
        MeshData.DrawState draw,
        ByteBufferBuilder destination,
        VertexSorting sorting) {
      checkOpen();
      // With no pool, or when the pool refuses the capture, the state is captured and sorted here
      // on the calling thread.
      SealedQuadSorting.Pool selected = poolSelector.apply(draw, sorting);
      SealedQuadSorting.Captured captured = selected == null
          ? null
          : selected.tryCapture(vertices, draw, sorting);
      MeshData.SortState state = captured == null
          ? SealedQuadSorting.capture(vertices, draw)
          : captured.state();
      SealedQuadSorting.Job next = captured == null ? null : captured.job();
      ByteBufferBuilder.Result result = next == null
          ? SealedQuadSorting.sortNow(state, destination, sorting)
          : null;
      // The new result is installed first, and only then is the old job or the old indices
      // released.
      SealedQuadSorting.Job previous = pending;
      ByteBufferBuilder.Result previousIndices = indices;
      pending = next;
      indices = result;
      // A pending job owns its indices, so only one of the two is released
      if (previous != null) {
        previous.close();
      } else if (previousIndices != null) {
        previousIndices.close();
      }
      return state;
    }

    /**
     * Does not wait for a pending job: while one is pending and result has not run, this is null.
     */
    public ByteBufferBuilder.Result currentResult() {
      checkOpen();
      return indices;
    }

    public ByteBufferBuilder.Result result() {
      checkOpen();
      if (pending != null) {
        // pending stays set, so close still releases through the job rather than through these
        // indices.
        indices = pending.result();
      }
      return indices;
    }

    private void checkOpen() {
      if (closed) {
        throw new IllegalStateException("Compact mesh sorting has been closed");
      }
    }

    @Override
    public void close() {
      if (closed) {
        return;
      }
      // Fields are cleared in finally, so the state counts as closed even if releasing throws, and
      // a second close does nothing.
      try {
        if (pending != null) {
          pending.close();
        } else if (indices != null) {
          indices.close();
        }
      } finally {
        closed = true;
        pending = null;
        indices = null;
      }
    }
  }

  // Accepts Sodium's sorters only while their shape matches the known stateless layout
  private static final class SafeSodium {
    static final Set<Class<?>> CLASSES = load();

    /**
     * Classes are looked up without being initialized. Any lookup or reflection failure, including
     * Sodium being absent, yields an empty set, so only the vanilla constants run asynchronously.
     */
    private static Set<Class<?>> load() {
      try {
        String prefix = "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$";
        ClassLoader loader = GpuEffectSorting.class.getClassLoader();
        Class<?> origin = Class.forName(prefix + "SortByDistanceToOrigin", false, loader);
        Class<?> point = Class.forName(prefix + "SortByDistanceToPoint", false, loader);
        Class<?> ortho = Class.forName(prefix + "SortByOrthographicZ", false, loader);
        Class<?> base = origin.getSuperclass();
        // All three must extend the same AbstractSorter whose sort(Vector3f[]) is final, so no
        // subclass can override it.
        if (base != point.getSuperclass() || base != ortho.getSuperclass()
            || !base.getName().equals(prefix + "AbstractSorter")
            || !Modifier.isFinal(base.getDeclaredMethod("sort", Vector3f[].class).getModifiers())) {
          return Set.of();
        }
        for (Class<?> type : new Class<?>[] { origin, point, ortho, base }) {
          for (Field field : type.getDeclaredFields()) {
            // Allowed fields are static ones plus final float fields on the point sorter; any
            // other field in the four classes rejects all three.
            if (Modifier.isStatic(field.getModifiers())
                || (type == point && field.getType() == float.class
                && Modifier.isFinal(field.getModifiers()))) {
              continue;
            }
            return Set.of();
          }
        }
        return Set.of(origin, point, ortho);
      } catch (ReflectiveOperationException | LinkageError | SecurityException absentOrChanged) {
        return Set.of();
      }
    }
  }
}
