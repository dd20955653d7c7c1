/*
 * Submits vertices through Sodium's own writer, using reflection so the mod still runs when Sodium
 * is missing or its API differs. The static Api handles are resolved once at class load;
 * available() reports whether that worked. Callers get a Writer from of(...) for a BufferBuilder
 * target and push raw vertex memory into it. markSpritesActive uses a separate handle, so sprite
 * activation and vertex submission can each be unavailable on their own.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.lwjgl.system.MemoryStack;

/** Submits vertices through Sodium's native vertex writer when one is installed. */
final class SodiumVertexBatch {
    /**
     * Null when Sodium is absent or any reflected member is missing; every path checks this before
     * using a handle.
     */
    private static final Api API = Api.load();
    /**
     * Already bound to SpriteUtil.INSTANCE, so it takes only the sprite and matches
     * invokeExact(sprite).
     */
    private static final MethodHandle MARK_SPRITE_ACTIVE = spriteActivation();

    private SodiumVertexBatch() {
    }

    static boolean available() {
        return API != null;
    }

    /**
     * Returns false without touching the sprites when the handle is missing, and true after each
     * sprite has been marked; an empty list returns true. A failure partway through throws,
     * leaving earlier sprites already marked.
     */
    static boolean markSpritesActive(List<TextureAtlasSprite> sprites) {
        if (MARK_SPRITE_ACTIVE == null) {
            return false;
        }
        try {
            for (TextureAtlasSprite sprite : sprites) {
                MARK_SPRITE_ACTIVE.invokeExact(sprite);
            }
            return true;
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot activate cached model sprites", failure);
        }
    }

    /**
     * Returns null, so the caller can fall back to ordinary vertices, when Sodium is unavailable,
     * when the target is not a BufferBuilder, or when tryOf yields no writer for it. The format is
     * read from the builder's private field, so the writer and later pushes use the builder's own
     * layout.
     */
    static Writer of(VertexConsumer target) {
        if (API == null || !(target instanceof BufferBuilder builder)) {
            return null;
        }
        try {
            // The casts match the handle types exactly, as invokeExact requires.
            VertexFormat format = (VertexFormat) API.format.invokeExact(builder);
            Object writer = (Object) API.writer.invokeExact(target, format);
            return writer == null ? null : new Writer(builder, writer, format);
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot obtain native vertex writer", failure);
        }
    }

    record Writer(BufferBuilder builder, Object target, VertexFormat format) {
        /**
         * The builder's endLastVertex runs before the batch is appended, so a vertex still being
         * built on the builder is closed off first. The address must point to vertices already
         * laid out in the builder's format.
         */
        void push(MemoryStack stack, long address, int vertices) {
            try {
                API.finishVertex.invokeExact(builder);
                API.push.invokeExact(target, stack, address, vertices, format);
            } catch (Throwable failure) {
                throw new IllegalStateException("Cannot append native vertex batch", failure);
            }
        }
    }

    private static MethodHandle spriteActivation() {
        try {
            Class<?> type = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
            return MethodHandles.lookup().unreflect(type.getMethod("markSpriteActive", TextureAtlasSprite.class))
                .bindTo(type.getField("INSTANCE").get(null));
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException incompatible) {
            RateLimitedLog.warn(
                "Sodium sprite activation unavailable, using ordinary vertices for animated mainframes: {}",
                incompatible.toString());
            return null;
        }
    }

    private record Api(
        MethodHandle writer,
        MethodHandle push,
        MethodHandle finishVertex,
        MethodHandle format
    ) {
        static Api load() {
            try {
                Class<?> type =
                    Class.forName("net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Method finish = BufferBuilder.class.getDeclaredMethod("endLastVertex");
                finish.setAccessible(true);
                Field format = BufferBuilder.class.getDeclaredField("format");
                format.setAccessible(true);
                // Each handle is adapted with asType so that tryOf returns Object and push accepts
                // an Object receiver. This lets Writer hold the Sodium writer without naming its
                // class.
                return new Api(lookup.unreflect(type.getMethod("tryOf", VertexConsumer.class, VertexFormat.class))
                    .asType(MethodType.methodType(Object.class, VertexConsumer.class, VertexFormat.class)),
                    lookup.unreflect(type.getMethod("push", MemoryStack.class, long.class, int.class,
                        VertexFormat.class)).asType(MethodType.methodType(void.class, Object.class,
                        MemoryStack.class, long.class, int.class, VertexFormat.class)),
                    lookup.unreflect(finish), lookup.unreflectGetter(format));
            } catch (ClassNotFoundException absent) {
                // A missing Sodium class is the normal case and is not logged; other reflective
                // failures are logged.
                return null;
            } catch (ReflectiveOperationException incompatible) {
                RateLimitedLog.warn("Sodium native vertex submission unavailable, using ordinary vertices: {}",
                    incompatible.toString());
                return null;
            }
        }
    }
}
