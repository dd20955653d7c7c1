/*
 * Saves OpenGL state before a compute pass and restores it on close, meant for try-with-resources.
 * The constructor reads the current program, the generic shader storage buffer binding, the
 * optional dispatch-indirect binding, and the buffer, offset and size for indexed storage bindings
 * 0 to count-1. Those arrays are allocated on the given MemoryStack, so close must run before that
 * stack frame is popped.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;

/** Captures and restores the program and shader storage buffer bindings around a compute pass. */
final class StarOrreryComputeBindings implements AutoCloseable {
    private final int program, buffer, indirect;
    private final boolean dispatchIndirect;
    private final IntBuffer bindings;
    private final LongBuffer starts, sizes;

    StarOrreryComputeBindings(MemoryStack stack, int count, boolean dispatchIndirect) {
        this.dispatchIndirect = dispatchIndirect;
        program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        buffer = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        indirect = dispatchIndirect
            ? GL11.glGetInteger(GL43.GL_DISPATCH_INDIRECT_BUFFER_BINDING) : 0;
        bindings = stack.mallocInt(count);
        starts = stack.mallocLong(count);
        sizes = stack.mallocLong(count);
        for (int index = 0; index < count; index++) {
            int binding = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, index);
            bindings.put(index, binding);
            // Offset and size are only queried for bound indices; unbound ones record zeros.
            starts.put(index, binding == 0
                ? 0L : GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_START, index));
            sizes.put(index, binding == 0
                ? 0L : GL32.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_SIZE, index));
        }
    }

    @Override
    public void close() {
        // Indexed bindings are restored before the generic binding because glBindBufferRange and
        // glBindBufferBase also change the generic binding point. A recorded size of 0 means a
        // whole-buffer or empty binding, which is restored with glBindBufferBase; passing buffer 0
        // unbinds the index.
        for (int index = 0; index < bindings.capacity(); index++) {
            if (bindings.get(index) != 0 && sizes.get(index) > 0L) {
                GL30.glBindBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, index,
                    bindings.get(index), starts.get(index), sizes.get(index));
            } else {
                GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, index, bindings.get(index));
            }
        }
        if (dispatchIndirect)
            GlStateManager._glBindBuffer(GL43.GL_DISPATCH_INDIRECT_BUFFER, indirect);
        GlStateManager._glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
        GlStateManager._glUseProgram(program);
    }
}
