/*
 * Builds the mod's quad RenderTypes through one factory, layer. Its setup runnable binds the
 * shader and optional texture, sets blending and depth writes, and disables culling; its clear
 * runnable puts those back. Fixed layers are static fields built at class load. additiveEmissive
 * builds one layer per texture on demand and caches it. The VertexConsumer getters route the
 * crystal, glow and rain passes through SingularityEffectLayers, so a shader pack can redirect
 * them.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** The mod's render layers: the vertex format, shader, blending and depth writes of each effect pass. */
public final class OmniRenderLayers {
    /**
     * NONE draws opaque, TRANSLUCENT uses the default alpha blend, and ADDITIVE adds the source
     * colour scaled by its alpha.
     */
    private enum Blend { NONE, TRANSLUCENT, ADDITIVE }

    /**
     * Ink is sorted on upload so its translucent quads blend in depth order; it uses the mod's own
     * well-ink shader and writes no depth.
     */
    private static final RenderType WELL_INK = layer("omni_star_orrery_well_ink", DefaultVertexFormat.POSITION_TEX_COLOR,
            true, OmniShaders::starOrreryWellInk, null, Blend.TRANSLUCENT, false);
    /**
     * The only unblended layer, writing depth like solid geometry.
     */
    private static final RenderType SOLID_EMISSIVE = layer("omni_solid_emissive_color",
            DefaultVertexFormat.POSITION_COLOR, false, GameRenderer::getPositionColorShader, null, Blend.NONE, true);
    /**
     * ADDITIVE and ADDITIVE_DEPTH differ only in whether depth is written.
     */
    private static final RenderType ADDITIVE = layer("omni_additive_color", DefaultVertexFormat.POSITION_COLOR,
            false, GameRenderer::getPositionColorShader, null, Blend.ADDITIVE, false);
    private static final RenderType ADDITIVE_DEPTH = layer("omni_additive_depth_color",
            DefaultVertexFormat.POSITION_COLOR, false, GameRenderer::getPositionColorShader, null, Blend.ADDITIVE, true);
    /**
     * Same settings as ADDITIVE under its own name; detachedSignalStreams switches to the shaded
     * variant while a pack is active.
     */
    private static final RenderType SIGNAL_STREAMS = layer("omni_detached_signal_streams",
            DefaultVertexFormat.POSITION_COLOR, false, GameRenderer::getPositionColorShader, null, Blend.ADDITIVE, false);
    /** Under a shader pack the streams take the entity format, whose light and normals packs shade. */
    private static final RenderType SIGNAL_STREAMS_SHADED = layer("omni_detached_signal_streams_shaded",
            DefaultVertexFormat.NEW_ENTITY, false, GameRenderer::getRendertypeEntityTranslucentEmissiveShader, null,
            Blend.ADDITIVE, false);
    /**
     * Package-visible because SingularityEffectLayers draws through CRYSTAL and GLOW directly;
     * CRYSTAL sorts its translucent quads and writes depth.
     */
    static final RenderType CRYSTAL = layer("omni_effect_crystal", DefaultVertexFormat.POSITION_COLOR, true,
            GameRenderer::getPositionColorShader, null, Blend.TRANSLUCENT, true);
    static final RenderType GLOW = layer("omni_effect_glow", DefaultVertexFormat.POSITION_COLOR, false,
            GameRenderer::getPositionColorShader, null, Blend.ADDITIVE, false);
    // The rain layers keep their written order, which the GPU rain's generated quads rely on.
    private static final RenderType RAIN = layer("omni_star_orrery_rain", DefaultVertexFormat.POSITION_COLOR, false,
            GameRenderer::getPositionColorShader, null, Blend.TRANSLUCENT, true);
    private static final RenderType RAIN_GLOW = layer("omni_star_orrery_rain_glow", DefaultVertexFormat.POSITION_COLOR,
            false, GameRenderer::getPositionColorShader, null, Blend.ADDITIVE, false);
    /**
     * Keyed by texture; each entry is built on the first request from additiveEmissive and reused
     * afterwards.
     */
    private static final Map<ResourceLocation, RenderType> ADDITIVE_EMISSIVE = new HashMap<>();

    private OmniRenderLayers() {
    }

    public static RenderType starOrreryWellInk() {
        return WELL_INK;
    }

    public static RenderType solidEmissiveColor() {
        return SOLID_EMISSIVE;
    }

    /** Additive glow that keeps the depth buffer as it was. */
    public static RenderType additiveColor() {
        return ADDITIVE;
    }

    /** Additive glow that also writes depth. */
    public static RenderType additiveDepthColor() {
        return ADDITIVE_DEPTH;
    }

    public static RenderType detachedSignalStreams() {
        // Checked on every call, so turning a shader pack on or off takes effect on the next
        // request.
        return SingularityEffectLayers.shadersActive() ? SIGNAL_STREAMS_SHADED : SIGNAL_STREAMS;
    }

    public static RenderType starOrreryRainLayer(boolean glow) {
        return glow ? RAIN_GLOW : RAIN;
    }

    /** Model quads from the texture, added to what is behind them at full brightness. */
    public static RenderType additiveEmissive(ResourceLocation texture) {
        // The layer name carries the texture path, and setup binds the texture to sampler 0.
        return ADDITIVE_EMISSIVE.computeIfAbsent(texture, key -> layer("omni_additive_emissive_" + key.getPath(),
                DefaultVertexFormat.NEW_ENTITY, false, GameRenderer::getRendertypeEntityTranslucentEmissiveShader, key,
                Blend.ADDITIVE, false));
    }

    public static VertexConsumer starOrreryCrystal(MultiBufferSource buffers) {
        return SingularityEffectLayers.crystal(buffers);
    }

    public static VertexConsumer starOrreryRain(MultiBufferSource buffers, boolean glow) {
        return SingularityEffectLayers.consumer(buffers, starOrreryRainLayer(glow));
    }

    public static VertexConsumer starOrreryGlow(MultiBufferSource buffers) {
        return SingularityEffectLayers.glow(buffers);
    }

    private static RenderType layer(String name, VertexFormat format, boolean sortOnUpload,
            Supplier<ShaderInstance> shader, ResourceLocation texture, Blend blend, boolean writeDepth) {
        // Effects are thin and seen from both sides, so no layer culls faces.
        return new Layer(name, format, sortOnUpload, () -> {
            RenderSystem.setShader(shader);
            if (texture != null) RenderSystem.setShaderTexture(0, texture);
            if (blend == Blend.NONE) {
                RenderSystem.disableBlend();
            } else {
                RenderSystem.enableBlend();
                // GL_SRC_ALPHA with GL_ONE adds colour times alpha onto what is already there, so
                // overlapping glow only brightens.
                if (blend == Blend.ADDITIVE) RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                else RenderSystem.defaultBlendFunc();
            }
            // Depth writes follow the layer's flag; the depth test itself is left as it stands.
            RenderSystem.depthMask(writeDepth);
            RenderSystem.disableCull();
        }, () -> {
            // Clear restores the state other layers expect: culling on, depth writes on, the
            // default blend function and blending off.
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        });
    }

    private static final class Layer extends RenderType {
        Layer(String name, VertexFormat format, boolean sortOnUpload, Runnable setup, Runnable clear) {
            // Every layer draws QUADS with a 256-byte initial buffer and does not take the
            // crumbling overlay.
            super(name, format, VertexFormat.Mode.QUADS, 256, false, sortOnUpload, setup, clear);
        }
    }
}
