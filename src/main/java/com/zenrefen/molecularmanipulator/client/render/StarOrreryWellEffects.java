/*
 * Draws the well surface: one flat square at SURFACE_Y, MAX_RADIUS out on each side, tinted by the
 * highest lit tier. render obtains the buffer only when the effect is visible and the well shader
 * is loaded. surface can also be called with an existing buffer and repeats the visibility check
 * itself.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

public final class StarOrreryWellEffects {
    public static final double SURFACE_Y = -34.72;
    public static final float MAX_RADIUS = 4.94F;

    private StarOrreryWellEffects() {
    }

    static boolean visible(int lit, int quality, double distanceSqr) {
        return lit > 0 && StarOrreryEffects.effectsVisible(quality, distanceSqr);
    }

    public static void render(PoseStack poseStack, MultiBufferSource buffers, int lit, int quality, double distanceSqr) {
        // When the shader is missing, this returns before asking for the buffer.
        if (!visible(lit, quality, distanceSqr) || OmniShaders.starOrreryWellInk() == null) return;
        surface(poseStack, buffers.getBuffer(OmniRenderLayers.starOrreryWellInk()),
                lit, quality, distanceSqr);
    }

    static void surface(PoseStack poseStack, VertexConsumer buffer, int lit, int quality, double distanceSqr) {
        if (!visible(lit, quality, distanceSqr)) return;
        // Clamps to tiers 0–8. For example, lit=12 still uses tier 8.
        int color = StarOrreryEffects.tierColor(Math.clamp(lit - 1, 0, 8));
        // Outside the detailed range the surface is drawn at half opacity.
        int alpha = StarOrreryEffects.isDetailed(quality, distanceSqr) ? 255 : 128;
        // The four corners go around the square with UVs running 0 to 1 across it.
        vertex(poseStack.last(), buffer, -MAX_RADIUS, -MAX_RADIUS, 0.0F, 0.0F, color, alpha);
        vertex(poseStack.last(), buffer, -MAX_RADIUS, MAX_RADIUS, 0.0F, 1.0F, color, alpha);
        vertex(poseStack.last(), buffer, MAX_RADIUS, MAX_RADIUS, 1.0F, 1.0F, color, alpha);
        vertex(poseStack.last(), buffer, MAX_RADIUS, -MAX_RADIUS, 1.0F, 0.0F, color, alpha);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float z, float u, float v, int color, int alpha) {
        // Unpacks the 0xRRGGBB int into channels and uses the given alpha.
        buffer.addVertex(pose, x, (float) SURFACE_Y, z).setUv(u, v).setColor(
                color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, alpha);
    }
}
