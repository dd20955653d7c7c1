/*
 * Streams byte data into one of three persistently mapped shader storage buffers in rotation and
 * returns the buffer name for the GPU to read. Callers first call upload, then issue the GPU work
 * that reads the returned buffer, then call dispatched, which fences that slot. A later upload
 * skips a fenced slot until the GPU has finished with it, and a return of 0 means no slot could be
 * used.
 */
package com.zenrefen.molecularmanipulator.client.render;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL44;
import org.lwjgl.system.MemoryUtil;

/** Persistent upload ring of shader storage buffers.
 *
 * Each slot owns its own mapped persistent buffer so the CPU can fill one slot
 * while the GPU consumes another. A slot is reused only after its paired fence
 * has been signalled.
 */
final class EffectSourceStream implements AutoCloseable {
    /**
     * Larger uploads are refused, which also means a slot's rounded capacity never exceeds 8 MiB.
     */
    private static final int MAX_SLOT_BYTES = 8 * 1024 * 1024;
    private static final int FLAGS = GL44.GL_MAP_WRITE_BIT
            | GL44.GL_MAP_PERSISTENT_BIT
            | GL44.GL_MAP_COHERENT_BIT;

    private final Slot[] slots = { new Slot(), new Slot(), new Slot() };
    private Slot current;
    private int next;

    /**
     * Returns 0 without OpenGL 4.4, for oversized data, or when all three slots are still fenced,
     * and clears current first so dispatched then has nothing to fence; bytes are copied from
     * data's position.
     */
    int upload(ByteBuffer data) {
        current = null;
        if (!GL.getCapabilities().OpenGL44 || data.remaining() > MAX_SLOT_BYTES) return 0;
        for (int offset = 0; offset < slots.length; offset++) {
            // The search starts after the last slot used: with next at 2 it tries slots 2, 0, 1.
            int index = (next + offset) % slots.length;
            Slot slot = slots[index];
            if (!slot.ready()) continue;
            slot.ensure(data.remaining());
            MemoryUtil.memCopy(MemoryUtil.memAddress(data),
                    MemoryUtil.memAddress(slot.mapping), data.remaining());
            current = slot;
            next = (index + 1) % slots.length;
            return slot.buffer;
        }
        return 0;
    }

    void dispatched() {
        if (current == null) return;
        // The fence follows the commands that read this slot, and ready() polls it before the slot
        // is reused.
        current.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        current = null;
    }

    @Override
    public void close() {
        // Slot.close binds each buffer in order to unmap it, so the caller's binding is restored
        // afterwards even if one close throws.
        int previous = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        try {
            for (Slot slot : slots) slot.close();
        } finally {
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, previous);
        }
    }

    private static final class Slot implements AutoCloseable {
        int buffer;
        ByteBuffer mapping;
        long fence;

        /**
         * Polls with a zero timeout, so it never stalls; a signalled fence is deleted and the slot
         * counts as free.
         */
        boolean ready() {
            if (fence == 0L) return true;
            int state = GL32.glClientWaitSync(fence, 0, 0L);
            if (state != GL32.GL_ALREADY_SIGNALED && state != GL32.GL_CONDITION_SATISFIED) return false;
            GL32.glDeleteSync(fence);
            fence = 0L;
            return true;
        }

        void ensure(int required) {
            if (mapping != null && mapping.capacity() >= required) return;
            close();
            // Rounds up to a power of two with a 64 KiB floor: 100000 bytes gives
            // highestOneBit(99999) = 65536, doubled to 131072, and 65536 stays 65536.
            int capacity = Math.max(64 * 1024, Integer.highestOneBit(required - 1) << 1);
            buffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
            GL44.glBufferStorage(GL43.GL_SHADER_STORAGE_BUFFER, capacity, FLAGS);
            mapping = GL30.glMapBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, 0L, capacity, FLAGS);
            if (mapping == null) throw new IllegalStateException("Cannot map effect source stream");
        }

        @Override
        public void close() {
            if (fence != 0L) {
                GL32.glDeleteSync(fence);
                fence = 0L;
            }
            if (buffer == 0) return;
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
            if (mapping != null) {
                GL15.glUnmapBuffer(GL43.GL_SHADER_STORAGE_BUFFER);
                mapping = null;
            }
            GL15.glDeleteBuffers(buffer);
            buffer = 0;
        }
    }
}
