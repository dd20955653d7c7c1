/*
 * Decides how effect vertices reach the buffers. consumer first asks GpuEffectLayers for a
 * consumer of the base layer and falls back to that layer's plain buffer. Separately, Iris's API
 * is probed once by reflection at class load, and the bound method handle is called on each
 * shadersActive call to learn whether a shader pack is in use.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Effect passes that follow the active shader pack: under a pack that the GPU attribute layers
 * can serve, effects go through them; otherwise they are ordinary vertices of the base layer.
 */
final class SingularityEffectLayers {
    /** Null when Iris is absent or its API does not match; then no shader pack is ever active. */
    private static final MethodHandle SHADER_PACK = shaderPackProbe();

    private SingularityEffectLayers() {
    }

    static boolean shadersActive() {
        if (SHADER_PACK == null) return false;
        try {
            // invokeExact needs the exact type ()boolean, which the asType in the probe provides;
            // a failure here is rethrown rather than read as no pack.
            return (boolean) SHADER_PACK.invokeExact();
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot read the shader pack state", failure);
        }
    }

    /** The translucent glyph and marker pass. */
    static VertexConsumer crystal(MultiBufferSource buffers) {
        return consumer(buffers, OmniRenderLayers.CRYSTAL);
    }

    /** The additive glow pass drawn over the crystal pass. */
    static VertexConsumer glow(MultiBufferSource buffers) {
        return consumer(buffers, OmniRenderLayers.GLOW);
    }

    static VertexConsumer consumer(MultiBufferSource buffers, RenderType base) {
        VertexConsumer gpu = GpuEffectLayers.consumer(buffers, base);
        // A null from GpuEffectLayers means the GPU path does not serve this layer now, so the
        // ordinary buffer is used.
        return gpu != null ? gpu : buffers.getBuffer(base);
    }

    private static MethodHandle shaderPackProbe() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // The handle is bound to the API instance and adapted to take nothing and return
            // boolean, matching the cast in shadersActive.
            return MethodHandles.publicLookup().unreflect(api.getMethod("isShaderPackInUse")).bindTo(instance)
                    .asType(MethodType.methodType(boolean.class));
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException incompatible) {
            // Iris is present but lacks the expected methods, so a warning goes through the
            // rate-limited log.
            RateLimitedLog.warn("Shader pack state unavailable, effects keep ordinary vertices: {}",
                    incompatible.toString());
            return null;
        }
    }
}
