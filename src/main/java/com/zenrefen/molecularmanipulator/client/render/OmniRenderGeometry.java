/*
 * Static helpers that append quads to a VertexConsumer, four vertices per quad, each transformed
 * by a pose and given one packed colour through vertex. torus and sphere build their corners from
 * angle grids through torusPoint and spherePoint. beam builds two crossed quads from a
 * perpendicular basis. ring pushes its own tilt and spin onto the PoseStack and pops them before
 * returning.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Quad meshes for effect shapes, in one packed ARGB colour each. */
public final class OmniRenderGeometry {
    /**
     * One full turn in radians, used to split circles into equal angular steps.
     */
    private static final double TAU = Math.PI * 2.0;

    private OmniRenderGeometry() {
    }

    /** Packs an RGB colour with an alpha, which is clamped to 0..255. */
    public static int argb(int rgb, int alpha) {
        // Alpha goes to the top byte and only the low 24 bits of rgb are kept: argb(0x123456, 300)
        // gives 0xFF123456, and a negative alpha gives 0x00123456.
        return Math.clamp(alpha, 0, 255) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * A horizontal torus around the centre: the tube of the given radius follows a circle of
     * radius {@code radius}, cut into {@code segments} along the circle and {@code sides} around
     * the tube.
     */
    public static void torus(PoseStack.Pose pose, VertexConsumer out, Vec3 centre, float radius, float tube,
            int segments, int sides, int argb) {
        // Emits segments * sides quads; a zero count for either draws nothing.
        for (int segment = 0; segment < segments; segment++) {
            double a0 = segment * TAU / segments;
            // The last segment ends at exactly TAU, closing the loop onto the first.
            double a1 = (segment + 1) * TAU / segments;
            for (int side = 0; side < sides; side++) {
                double b0 = side * TAU / sides;
                double b1 = (side + 1) * TAU / sides;
                vertex(pose, out, centre.add(torusPoint(a0, b0, radius, tube)), argb);
                vertex(pose, out, centre.add(torusPoint(a1, b0, radius, tube)), argb);
                vertex(pose, out, centre.add(torusPoint(a1, b1, radius, tube)), argb);
                vertex(pose, out, centre.add(torusPoint(a0, b1, radius, tube)), argb);
            }
        }
    }

    private static Vec3 torusPoint(double around, double tubeAngle, float radius, float tube) {
        // Distance from the vertical axis: tube angle 0 gives radius + tube on the outer equator,
        // and PI gives radius - tube on the inner one.
        double distance = radius + tube * Math.cos(tubeAngle);
        return new Vec3(Math.cos(around) * distance, tube * Math.sin(tubeAngle), Math.sin(around) * distance);
    }

    /**
     * A beam between two points as two crossed quads, reaching {@code w0} to each side at the
     * start and {@code w1} at the end, so it shows from any side.
     */
    public static void beam(PoseStack.Pose pose, VertexConsumer out, Vec3 from, Vec3 to, float w0, float w1,
            int argb) {
        // Unit direction of the beam; both quad axes are built perpendicular to it.
        Vec3 direction = to.subtract(from).normalize();
        // A nearly vertical beam takes X as its helper axis, since the cross product with Y would
        // vanish.
        Vec3 helper = Math.abs(direction.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 first = direction.cross(helper).normalize();
        // Crossing with the first axis gives one perpendicular to both, so the two quads meet at
        // right angles along the beam.
        Vec3 second = direction.cross(first).normalize();
        for (Vec3 axis : new Vec3[] {first, second}) {
            // Corners go +w0 and -w0 at the start, then -w1 and +w1 at the end, a winding that
            // keeps each quad from folding over itself.
            vertex(pose, out, from.add(axis.scale(w0)), argb);
            vertex(pose, out, from.subtract(axis.scale(w0)), argb);
            vertex(pose, out, to.subtract(axis.scale(w1)), argb);
            vertex(pose, out, to.add(axis.scale(w1)), argb);
        }
    }

    /** A sphere of {@code stacks} bands from pole to pole, each cut into {@code slices}. */
    public static void sphere(PoseStack.Pose pose, VertexConsumer out, Vec3 c, float r, int stacks, int slices,
            int argb) {
        // The polar angle runs from 0 to PI in stacks steps, so stack 0 touches the top pole and
        // the last stack the bottom pole.
        for (int stack = 0; stack < stacks; stack++) {
            double p0 = Math.PI * stack / stacks;
            double p1 = Math.PI * (stack + 1) / stacks;
            for (int slice = 0; slice < slices; slice++) {
                double t0 = TAU * slice / slices;
                double t1 = TAU * (slice + 1) / slices;
                vertex(pose, out, c.add(spherePoint(p0, t0, r)), argb);
                vertex(pose, out, c.add(spherePoint(p1, t0, r)), argb);
                vertex(pose, out, c.add(spherePoint(p1, t1, r)), argb);
                vertex(pose, out, c.add(spherePoint(p0, t1, r)), argb);
            }
        }
    }

    private static Vec3 spherePoint(double polar, double around, float r) {
        // Polar 0 gives (0, r, 0), the top, so Y is the sphere's pole axis.
        return new Vec3(Math.sin(polar) * Math.cos(around) * r, Math.cos(polar) * r,
                Math.sin(polar) * Math.sin(around) * r);
    }

    /**
     * A flat band of the given radius and width around (x, y, z), tilted by {@code tiltA} degrees
     * about X and {@code tiltB} about Z, then turned {@code spin} degrees about its own axis.
     */
    public static void ring(PoseStack poses, VertexConsumer out, float x, float y, float z, float radius,
            float thickness, int segments, float tiltA, float tiltB, float spin, int argb) {
        // The transform is pushed here and popped below, so the caller's stack is left as it was.
        poses.pushPose();
        poses.translate(x, y, z);
        // With JOML multiplying each rotation on the right, vertices are turned by spin about Y
        // first, then tilted about Z and then X.
        poses.mulPose(new Quaternionf().rotateX((float) Math.toRadians(tiltA))
                .rotateZ((float) Math.toRadians(tiltB)).rotateY((float) Math.toRadians(spin)));
        PoseStack.Pose pose = poses.last();
        // The band's edges sit half the thickness either side of the radius: radius 2 and
        // thickness 0.5 give 1.75 and 2.25.
        double inner = radius - thickness / 2.0;
        double outer = radius + thickness / 2.0;
        for (int segment = 0; segment < segments; segment++) {
            double a0 = segment * TAU / segments;
            double a1 = (segment + 1) * TAU / segments;
            // Each segment is one quad from the inner to the outer edge, flat in the local XZ
            // plane before the rotation applies.
            vertex(pose, out, new Vec3(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner), argb);
            vertex(pose, out, new Vec3(Math.cos(a0) * outer, 0.0, Math.sin(a0) * outer), argb);
            vertex(pose, out, new Vec3(Math.cos(a1) * outer, 0.0, Math.sin(a1) * outer), argb);
            vertex(pose, out, new Vec3(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner), argb);
        }
        poses.popPose();
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out, Vec3 point, int argb) {
        // The pose applies its matrix to the position, and every vertex of a call gets the same
        // colour.
        out.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(argb);
    }
}
