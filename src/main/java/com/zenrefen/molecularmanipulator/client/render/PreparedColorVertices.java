/*
 * Records position and packed color for each vertex into a growable native buffer, ignoring UV,
 * lightmap and normal data, and later replays it into another consumer. A vertex is written in two
 * steps: addVertex stores its position, and setColor stores the color and advances the count.
 * Replay tries the adapter's raw submission first, then a Sodium writer for POSITION_COLOR data,
 * then a vertex-by-vertex copy. The stride used while recording is fixed at begin() from the
 * target seen on the previous submit.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Captures packed position-color vertices for later submission. */
public final class PreparedColorVertices implements VertexConsumer, AutoCloseable {
	/**
	 * Twelve bytes of float position plus four bytes of color.
	 */
	private static final int COLOR_STRIDE = 16;

	private final Vector3f transformed = new Vector3f();
	private ByteBuffer storage;
	private int count;
	private int stride = COLOR_STRIDE;
	/**
	 * Chosen by captureTarget and applied on the next begin(), so the layout follows the target
	 * one frame late.
	 */
	private int nextStride = COLOR_STRIDE;
	private long materials;
	private long nextMaterials;

	public VertexConsumer begin() {
		count = 0;
		stride = nextStride;
		materials = nextMaterials;
		return this;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		// Space is reserved for the current slot, but count only advances in setColor. Growth
		// keeps a 64 KiB minimum, otherwise the next power of two, e.g. 70000 bytes gives 131072.
		int bytes = (count + 1) * stride;
		if (storage == null || bytes > storage.capacity()) {
			int capacity = Math.max(65536, Integer.highestOneBit(bytes - 1) << 1);
			storage = storage == null ? MemoryUtil.memAlloc(capacity) : MemoryUtil.memRealloc(storage, capacity);
		}
		long pointer = MemoryUtil.memAddress(storage) + (long) count * stride;
		MemoryUtil.memPutFloat(pointer, x);
		MemoryUtil.memPutFloat(pointer + 4L, y);
		MemoryUtil.memPutFloat(pointer + 8L, z);
		return this;
	}

	@Override
	public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
		pose.transformPosition(x, y, z, transformed);
		return addVertex(transformed.x, transformed.y, transformed.z);
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		return this;
	}

	@Override
	public VertexConsumer setColor(int color) {
		// Writes into the slot addVertex just filled, so setColor must follow addVertex.
		long pointer = MemoryUtil.memAddress(storage) + (long) count * stride;
		// Swaps the red and blue bytes, e.g. 0x80FF0000 is stored as 0x800000FF.
		MemoryUtil.memPutInt(pointer + 12L, (color & 0xff00ff00)
				| ((color >>> 16) & 0xff) | ((color & 0xff) << 16));
		// A 24-byte stride appends the 8-byte materials value after the color.
		if (stride == 24) MemoryUtil.memPutLong(pointer + 16L, materials);
		count++;
		return this;
	}

	@Override
	public VertexConsumer setColor(int r, int g, int b, int a) {
		// Expects each component in 0..255, since the components are packed into one ARGB int.
		return setColor((a << 24) | (r << 16) | (g << 8) | b);
	}

	public void submit(VertexConsumer target) {
		if (count == 0) return;
		if ((count & 3) != 0) throw new IllegalStateException(
				"Incomplete prepared color quad");
		if (target instanceof SingularityShaderVertices adapter) {
			boolean submitted =
					adapter.submitColor(MemoryUtil.memAddress(storage), count, stride, materials);
			// Remember the adapter's packed layout for the next frame.
			captureTarget(adapter);
			if (submitted) return;
		} else nextStride = COLOR_STRIDE;
		SodiumVertexBatch.Writer writer = SodiumVertexBatch.of(target);
		// The Sodium path copies the raw buffer and is taken only for the 16-byte layout.
		if (stride == COLOR_STRIDE && writer != null
				&& writer.format() == DefaultVertexFormat.POSITION_COLOR) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				writer.push(stack, MemoryUtil.memAddress(storage), count);
			}
			return;
		}
		// The fallback walks the buffer at the recorded stride and swaps the channels back to ARGB
		// for setColor.
		long pointer = MemoryUtil.memAddress(storage);
		for (int vertex = 0; vertex < count; vertex++, pointer += stride) {
			int color = MemoryUtil.memGetInt(pointer + 12L);
			target.addVertex(MemoryUtil.memGetFloat(pointer), MemoryUtil.memGetFloat(pointer + 4L),
					MemoryUtil.memGetFloat(pointer + 8L))
					.setColor((color & 0xff00ff00) | ((color >>> 16) & 0xff) | ((color & 0xff) << 16));
		}
	}

	/** Records the stride and materials the target expects for the next frame. */
	void captureTarget(VertexConsumer target) {
		if (target instanceof SingularityShaderVertices adapter) {
			nextStride = adapter.preparedColorStride();
			nextMaterials = adapter.preparedColorMaterials();
		} else nextStride = COLOR_STRIDE;
	}

	public int count() {
		return count;
	}

	@Override
	public void close() {
		// Also resets stride and materials, so the next begin() records in the 16-byte layout.
		if (storage != null) MemoryUtil.memFree(storage);
		storage = null;
		count = 0;
		nextStride = COLOR_STRIDE;
		stride = COLOR_STRIDE;
		nextMaterials = 0L;
		materials = 0L;
	}
}
