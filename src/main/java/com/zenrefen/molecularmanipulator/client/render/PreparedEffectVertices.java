/*
 * Holds effect quads in native memory using the layout, entity ids and normal flag taken from a
 * SingularityVertexLayout state at begin(). quad() reserves space four vertices at a time for a
 * writer to fill. submit passes the raw memory to a SingularityShaderVertices target when it
 * accepts it, and otherwise replays only position and color per vertex.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/** Shader-layout effect vertices kept in native storage until submitted. */
final class PreparedEffectVertices implements AutoCloseable {
	private ByteBuffer storage;
	private SingularityVertexLayout layout;
	private int count;
	private long entityIds;
	private boolean recalculateNormals;

	/**
	 * The buffer is kept across calls; only the count and the captured state are reset, and each
	 * call returns a new writer bound to this buffer.
	 */
	SingularityShaderVertices begin(SingularityVertexLayout.State state) {
		this.layout = state.layout();
		this.entityIds = state.entityIds();
		this.recalculateNormals = state.recalculateNormals();
		count = 0;
		return new SingularityShaderVertices(this, state);
	}

	long quad() {
		// Uses the same growth rule as the color buffer, e.g. stride 32 with count 2048 needs
		// 65664 bytes and grows to 131072. The reserved memory is not cleared.
		int bytes = (count + 4) * layout.stride;
		if (storage == null || bytes > storage.capacity()) {
			int capacity = Math.max(65536, Integer.highestOneBit(bytes - 1) << 1);
			storage = storage == null ? MemoryUtil.memAlloc(capacity)
					: MemoryUtil.memRealloc(storage, capacity);
		}
		// The address is taken after any realloc, which may move the buffer.
		long address = MemoryUtil.memAddress(storage) + (long) count * layout.stride;
		count += 4;
		return address;
	}

	void submit(VertexConsumer target) {
		if (count == 0) return;
		if (target instanceof SingularityShaderVertices vertices && vertices.submitPrepared(layout,
				entityIds, recalculateNormals, MemoryUtil.memAddress(storage), count)) return;
		long address = MemoryUtil.memAddress(storage);
		// The fallback drops every attribute except position and color, and swaps red and blue
		// back to ARGB.
		for (int vertex = 0; vertex < count; vertex++, address += layout.stride) {
			int color = MemoryUtil.memGetInt(address + layout.color);
			target.addVertex(MemoryUtil.memGetFloat(address + layout.position),
					MemoryUtil.memGetFloat(address + layout.position + 4L),
					MemoryUtil.memGetFloat(address + layout.position + 8L))
					.setColor((color & 0xff00ff00) | ((color >>> 16) & 0xff)
							| ((color & 0xff) << 16));
		}
	}

	int count() {
		return count;
	}

	@Override
	public void close() {
		if (storage != null) MemoryUtil.memFree(storage);
		storage = null;
		count = 0;
	}
}
