// Stand-in for Minecraft's ByteBufferBuilder: a growable block of native memory that hands out what was written since the last build as a Result.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    // A direct buffer, so the garbage collector frees the memory of a builder nobody closes.
    private ByteBuffer storage;
    private int written;
    private int built;
    private int openResults;

    public ByteBufferBuilder(int capacity) {
        storage = ByteBuffer.allocateDirect(Math.max(1, capacity)).order(ByteOrder.nativeOrder());
    }

    /** Reserves the bytes and returns their address; it stays valid until the next reserve. */
    public long reserve(int bytes) {
        if (written + bytes > storage.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(storage.capacity() * 2, written + bytes))
                    .order(ByteOrder.nativeOrder());
            MemoryUtil.memCopy(MemoryUtil.memAddress(storage), MemoryUtil.memAddress(grown), written);
            storage = grown;
        }
        long address = MemoryUtil.memAddress(storage) + written;
        written += bytes;
        return address;
    }

    /** The bytes reserved since the last build, or null when there are none. */
    public Result build() {
        if (written == built) return null;
        Result result = new Result(built, written - built);
        built = written;
        openResults++;
        return result;
    }

    @Override
    public void close() {
        storage = null;
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int length;
        private boolean closed;

        private Result(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        public ByteBuffer byteBuffer() {
            if (closed) throw new IllegalStateException("Buffer has been freed");
            return storage.slice(offset, length).order(ByteOrder.nativeOrder());
        }

        /** Once every result is closed, the builder writes from the start again. */
        @Override
        public void close() {
            if (closed) return;
            closed = true;
            if (--openResults == 0 && written == built) written = built = 0;
        }
    }
}
