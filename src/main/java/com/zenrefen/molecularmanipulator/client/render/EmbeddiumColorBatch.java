/*
 * Hands a prepared block of position-color vertices to an optional vertex writer API in a single
 * bulk push, when that API is loaded. Api.load resolves the needed classes and method handles
 * once, at class initialization, and yields null if anything is missing. submit unwraps a
 * delegating builder if needed and requires the builder's format description to be the registered
 * POSITION_COLOR entry. It then obtains a writer for the target and pushes the raw memory. It
 * returns false whenever the bulk path cannot be used, so the caller can write the vertices
 * another way.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class EmbeddiumColorBatch {
    /**
     * Resolved once when the class initializes; null makes every submit call return false without
     * touching the target.
     */
    private static final Api API = Api.load();

    private EmbeddiumColorBatch() {
    }

    /**
     * MemoryUtil.memAddress gives the native address at the buffer's current position, and count
     * is passed unchanged to push; neither is checked against the buffer's remaining size here.
     */
    static boolean submit(VertexConsumer target, ByteBuffer vertices, int count) {
        if (API == null) {
            return false;
        }
        try {
            // The format check runs on the unwrapped builder, but the writer is still requested
            // for the original target.
            Object builder = target;
            // Unwrap the delegating builder to reach the underlying buffer builder.
            if (target.getClass() == API.delegateType) {
                // invokeExact needs the call-site type, Object returned from a VertexConsumer
                // argument, to match the handle's asType form exactly; the Object variable keeps
                // that match.
                builder = API.originalBuilder.invokeExact(target);
            }
            // Both checks must pass: a vanilla BufferBuilder that also implements the extended
            // builder type exposing the format description.
            if (!(builder instanceof BufferBuilder) || !API.builderType.isInstance(builder)) {
                return false;
            }
            Object format = API.format.invokeExact(builder);
            // Reference comparison with the description resolved at load time, so only that exact
            // registry entry passes.
            if (format != API.positionColor) {
                return false;
            }
            // tryOf can yield null when the target offers no writer, which also falls back.
            Object writer = API.writer.invokeExact(target);
            if (writer == null) {
                return false;
            }
            // try-with-resources pops the stack frame after push returns, so any scratch memory
            // taken from it lives only for this call.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                API.push.invokeExact(writer, stack, MemoryUtil.memAddress(vertices), count, format);
            }
            return true;
        } catch (Throwable failure) {
            // Failures while invoking, such as a WrongMethodTypeException on a type mismatch, are
            // rethrown unchecked. This differs from an unavailable API, which returns false.
            throw new IllegalStateException("Cannot submit prepared color vertices", failure);
        }
    }

    /**
     * Holds the resolved classes, the POSITION_COLOR description and four handles. Each handle is
     * adapted with asType to Object-typed parameters so calls need no compile-time reference to
     * the API types.
     */
    private record Api(Class<?> builderType, Class<?> delegateType, MethodHandle originalBuilder,
                       Object positionColor,
                       MethodHandle format, MethodHandle writer, MethodHandle push) {
        // Resolves the optional vertex writer API reflectively; null when it is not present.
        static Api load() {
            try {
                // All five classes must resolve; a missing one throws ClassNotFoundException,
                // which the catch below handles.
                Class<?> builder = Class.forName(
                        "me.jellysquid.mods.sodium.client.render.vertex.buffer.ExtendedBufferBuilder");
                Class<?> delegate = Class.forName(
                        "me.jellysquid.mods.sodium.client.render.vertex.buffer.SodiumBufferBuilder");
                Class<?> api = Class.forName(
                        "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
                Class<?> formats = Class.forName(
                        "net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatRegistry");
                Class<?> desc = Class.forName(
                        "net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription");
                // Gets the registry singleton through its static instance method, then its
                // description for vanilla POSITION_COLOR, kept for the identity check in submit.
                Object color = formats.getMethod("get", VertexFormat.class).invoke(
                        formats.getMethod("instance").invoke(null), DefaultVertexFormat.POSITION_COLOR);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                // Argument order follows the record components: builder type, delegate type,
                // unwrap handle, color description, format handle, writer handle, push handle.
                return new Api(builder, delegate, lookup.unreflect(
                        delegate.getMethod("getOriginalBufferBuilder")).asType(
                        MethodType.methodType(Object.class, VertexConsumer.class)),
                        color,
                        lookup.unreflect(builder.getMethod("sodium$getFormatDescription")).asType(
                                MethodType.methodType(Object.class, Object.class)),
                        lookup.unreflect(api.getMethod("tryOf", VertexConsumer.class)).asType(
                                MethodType.methodType(Object.class, VertexConsumer.class)),
                        lookup.unreflect(api.getMethod("push", MemoryStack.class, long.class, int.class,
                                desc)).asType(MethodType.methodType(void.class, Object.class, MemoryStack.class,
                                long.class, int.class, Object.class)));
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                // Catching LinkageError as well covers classes that are found but fail to link, so
                // an incompatible API also leaves the bulk path disabled.
                return null;
            }
        }
    }
}
