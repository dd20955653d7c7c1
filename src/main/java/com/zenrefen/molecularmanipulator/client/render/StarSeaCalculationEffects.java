/*
 * Draws glyph columns falling down the four sides of the mainframe, 2.72 out from the centre. Each
 * face has 2 or 3 lanes. Each lane's head scrolls from TOP to BOTTOM once per CYCLE_SECONDS,
 * trailing up to six glyphs. Callers run it once with emissive=false for the bright multi-glyph
 * trail and once with emissive=true for a single faint glow glyph per lane.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class StarSeaCalculationEffects {
    public static final double BOUNDS_MARGIN = 0.35;
    private static final double SIDE = 2.72;
    private static final double TOP = 8.8;
    private static final double BOTTOM = 0.5;
    private static final double CYCLE_SECONDS = 8.0;
    private static final int ICE = 0xD7F8ED;
    private static final int MINT = 0x8AD9C8;
    private static final int TEAL = 0x398D79;

    private StarSeaCalculationEffects(){}
    public static void render(PoseStack poseStack, VertexConsumer buffer, boolean active, int quality, double distanceSqr, double time, boolean emissive) {
        if(!active || quality <= 0 || buffer == null) return;
        boolean high = StarOrreryEffects.isDetailed(quality, distanceSqr);
        int lanes = high ? 3 : 2;
        int samples = emissive ? 1 : high ? 6 : 3;
        double pixel = emissive ? 0.078 : 0.065;
        for(int face = 0; face < 4; face++){
            Vec3 right = switch(face){case 0->new Vec3(1, 0, 0); case 1->new Vec3(0, 0, 1); case 2->new Vec3(-1, 0, 0); default->new Vec3(0, 0, -1);};
            for(int lane = 0; lane < lanes; lane++){
                // Lanes spread evenly from -1.8 to 1.8: two lanes sit at the ends, three add one
                // at 0. lanes is never 1, so the division is safe from zero.
                double local = -1.8 + 3.6 * lane / (lanes - 1);
                int column = face * lanes + lane;
                // Each column starts 0.1618 of a cycle after the previous one, staggering the
                // heads.
                double offset = time / CYCLE_SECONDS + column * 0.1618;
                // The fractional part of the phase maps from TOP down to BOTTOM. For example, 0.5
                // gives 8.8 − 0.5·8.3 = 4.65.
                double y = TOP - (offset - Math.floor(offset)) * (TOP - BOTTOM);
                for(int sample = 0; sample < samples; sample++){
                    // Trailing samples stack 0.58 above the head.
                    double sampleY = y + sample * 0.58;
                    // Samples within five pixels of the bottom, or at or above the top, are
                    // skipped.
                    if(sampleY <= BOTTOM + pixel * 5 || sampleY >= TOP) continue;
                    // Alpha ramps over the last 0.65 units at either end. A sample 0.325 from the
                    // top gets half strength.
                    double fade = Math.min(1.0, Math.min(TOP - sampleY, sampleY - BOTTOM - pixel * 5) / 0.65);
                    // Trail alpha drops by 28 per sample from 220. The emissive pass uses a flat
                    // 24.
                    int alpha = (int)((emissive ? 24 : 220 - sample * 28) * fade);
                    if(alpha <= 0) continue;
                    Vec3 position = switch(face){case 0->new Vec3(local, sampleY, -SIDE); case 1->new Vec3(SIDE, sampleY, local);
                        case 2->new Vec3(-local, sampleY, SIDE); default->new Vec3(-SIDE, sampleY, -local);};
                    // The glyph index changes twice per second and differs per column and sample.
                    int mask = StarOrreryCoreEffects.glyphMask(column * 7 + sample * 11 + (int)Math.floor(time * 2));
                    int color = sample == 0 ? ICE : sample == 1 ? MINT : TEAL;
                    StarOrreryCoreEffects.glyph(poseStack.last(), buffer, position, right, mask, pixel, color, alpha);
                }
            }
        }
    }
}
