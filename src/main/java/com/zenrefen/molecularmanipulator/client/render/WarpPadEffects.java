/*
 * Draws the warp pad's ring effects for one animation phase and age, built entirely from
 * OmniRenderGeometry tori and beams around a point just above the standing offset. Phase 3 is a
 * pulsing idle ring, phase 1 a shrinking gold charge ring with key outlines and rays, and any
 * other active phase an expanding light ring that fades out.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.block.WarpPadGeometry;
import com.zenrefen.molecularmanipulator.world.WarpAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class WarpPadEffects {
    private static final int GOLD = 0xf1cc83;
    private static final int LIGHT = 0xccf6df;

    private WarpPadEffects() {
    }

    public static void render(PoseStack poses, VertexConsumer out, int phase, float age) {
        if (!WarpAnimation.active(phase, age)) return;
        PoseStack.Pose pose = poses.last();
        Vec3 center = WarpPadGeometry.STANDING_OFFSET.add(0, 0.035, 0);
        if (phase == 3) {
            // The sine is mapped into 0..1; at pulse 1 the outer ring reaches radius 0.93 and
            // alpha 170 while the inner ring tightens to 0.50.
            float pulse = 0.5F + 0.5F * (float) Math.sin(age * 0.15F);
            OmniRenderGeometry.torus(pose, out, center, 0.85F + 0.08F * pulse, 0.018F, 40, 4,
                    OmniRenderGeometry.argb(GOLD, 100 + Math.round(70 * pulse)));
            OmniRenderGeometry.torus(pose, out, center.add(0, 0.025, 0), 0.55F - 0.05F * pulse, 0.012F, 32, 4,
                    OmniRenderGeometry.argb(LIGHT, 90 + Math.round(60 * pulse)));
            return;
        }
        boolean charging = phase == 1;
        // As progress goes from 0 to 1 the charge ring shrinks from 1.12 to 0.20, while the
        // release ring grows from 0.20 to 1.14.
        float progress = WarpAnimation.ease(age / (charging ? 28 : 16));
        float radius = charging ? 1.12F - 0.92F * progress : 0.20F + 0.94F * progress;
        // Charging fades in over its first 5 ticks up to 170; the release fades from 220 toward 0
        // as it expands.
        int alpha = charging
                ? Math.round(170 * WarpAnimation.ease(age / 5F))
                : Math.round(220 * (1F - progress));
        OmniRenderGeometry.torus(pose, out, center, radius, 0.012F, 64, 4,
                OmniRenderGeometry.argb(charging ? GOLD : LIGHT, alpha));
        // Same radius with a thicker tube at a quarter of the alpha gives a soft halo around the
        // thin core ring.
        OmniRenderGeometry.torus(pose, out, center, radius, 0.038F, 64, 4,
                OmniRenderGeometry.argb(charging ? GOLD : LIGHT, alpha / 4));
        if (charging) {
            for (int key = 0; key < WarpPadGeometry.KEYS.length; key++) {
                float locked = WarpAnimation.keyLock(age, key);
                if (locked <= 0) continue;
                WarpPadGeometry.Surface surface = WarpPadGeometry.KEYS[key];
                // The outline is lifted 0.012 along the face normal so it sits just off the key
                // face; each surface is walked as four vertices, closing via (edge + 1) % 4.
                Vec3 normal = surface.normal().scale(0.012);
                for (int edge = 0; edge < 4; edge++) {
                    OmniRenderGeometry.beam(pose, out,
                            surface.vertices()[edge].add(normal), surface.vertices()[(edge + 1) % 4].add(normal),
                            0.009F, 0.009F, OmniRenderGeometry.argb(LIGHT, Math.round(190 * locked)));
                }
            }
            for (int ray = 0; ray < 8; ray++) {
                double angle = ray * Math.PI / 4.0 + age * 0.025;
                // The fractional part runs 0 to 1 over time, so each ray moves inward from 1.08 to
                // 0.22 and wraps; ray / 8 staggers them, e.g. at age 0 ray 0 sits at 1.08 and ray
                // 4 at 0.65.
                double r = 0.22 + 0.86 * (1.0 - ((age * 0.065 + ray / 8.0F) % 1.0));
                Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                OmniRenderGeometry.beam(pose, out, center.add(radial.scale(r)),
                        center.add(radial.scale(r + 0.10)), 0.013F, 0.013F,
                        OmniRenderGeometry.argb(GOLD, alpha));
            }
        } else {
            OmniRenderGeometry.torus(pose, out, center.add(0, 0.025, 0), radius * 0.7F, 0.009F, 48, 4,
                    OmniRenderGeometry.argb(GOLD, alpha / 2));
        }
    }
}
