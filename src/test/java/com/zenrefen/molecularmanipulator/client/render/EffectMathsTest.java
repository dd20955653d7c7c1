/*
 * These tests cover the maths behind two render effects. For the singularity lens they check the
 * screen bounds of a cube under identity and perspective projections, and recovering the eye
 * position and an object's centre in view space. For the star orrery pedestal they check the dial
 * angle as a function of time and its two gating counts.
 */
package com.zenrefen.molecularmanipulator.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class EffectMathsTest {
    @Test
    void lensBoundsCoverTheProjectedCubeWithAPixelMargin() {
        // Under the identity projection the cube's corners land at NDC ±0.5: pixels 25..75, plus a
        // pixel either side.
        assertEquals(new SingularityLensProjection.ScreenBounds(24, 24, 52, 52),
                SingularityLensProjection.screenBounds(new Vector3f(), 0.5F, new Matrix4f(), 100, 100));
        // Bounds are x, y, width, height: pixels 25 to 75 with a 1-pixel margin give 24 and 52,
        // and expand(4) gives 24 − 4 = 20 and 52 + 8 = 60, kept within the 100 by 100 screen.
        assertEquals(new SingularityLensProjection.ScreenBounds(20, 20, 60, 60),
                SingularityLensProjection.screenBounds(new Vector3f(), 0.5F, new Matrix4f(), 100, 100)
                        .expand(4, 100, 100));

        // A 90° field of view at aspect 1 looks down −z, so +z lies behind the camera.
        Matrix4f perspective = new Matrix4f().perspective((float) Math.toRadians(90.0), 1.0F, 0.1F, 100.0F);
        // A cube around the camera is partly behind it, so the whole screen is used; one behind it
        // or wholly off to the side covers nothing.
        assertEquals(new SingularityLensProjection.ScreenBounds(0, 0, 100, 100),
                SingularityLensProjection.screenBounds(new Vector3f(0, 0, -1), 2.0F, perspective, 100, 100));
        // A cube at z 10 sits entirely behind the camera and yields zero width.
        assertEquals(0, SingularityLensProjection.screenBounds(new Vector3f(0, 0, 10), 1.0F, perspective, 100, 100)
                .width());
        // At x 50, z −10, the cube lies far outside the 45° half-angle and also yields zero width.
        assertEquals(0, SingularityLensProjection.screenBounds(new Vector3f(50, 0, -10), 1.0F, perspective, 100, 100)
                .width());

        Vector3f eye = SingularityLensProjection.viewOrigin(SingularityLensProjection.inverseProjection(perspective));
        // With no view transform applied, the inverse projection maps back to an eye at the
        // origin.
        assertEquals(0.0F, eye.length(), 1.0E-4F);
        Vector3f centre = SingularityLensProjection.centerInViewSpace(new Matrix4f().translation(1, 2, 3), 4.0F,
                new Matrix4f().translation(0, 0, -10));
        // The model translation (1,2,3), raised 4 in y, then moved −10 in z by the view gives (1,
        // 6, −7).
        assertEquals(new Vector3f(1, 6, -7), centre);
    }

    @Test
    void pedestalDialTurnsOnlyWhileRingsAreLitAndEffectsAreOn() {
        // Zero in either of the last two arguments stops the dial, however much time has passed.
        assertEquals(0.0F, StarOrreryPedestalMotion.dialRotation(24_000L, 0.5F, 0, 2));
        // The 1,1 and 9,2 cases below both turn at 0.05 rad/s, so these two counts only gate the
        // motion and don't scale its speed.
        assertEquals(0.0F, StarOrreryPedestalMotion.dialRotation(24_000L, 0.5F, 3, 0));
        // Ten ticks are half a second at 0.05 rad/s.
        assertEquals(0.025F, StarOrreryPedestalMotion.dialRotation(0L, 10.0F, 1, 1), 1.0E-6F);
        // 24000 ticks are 1200 s, 60 rad, which wraps to 60 - 18π.
        assertEquals((float) (60.0 - 18.0 * Math.PI), StarOrreryPedestalMotion.dialRotation(24_000L, 0.0F, 9, 2),
                1.0E-5F);
    }
}
