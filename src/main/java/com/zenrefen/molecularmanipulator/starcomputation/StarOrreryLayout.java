/*
 * Computes where each anchor slot of a Star Orrery sits relative to its core, and how much entropy
 * a number of lit rings holds. Offsets for a north-facing core are computed once from each ring's
 * radius, pitch and yaw, then rotated about the vertical axis for the core's facing. slot turns an
 * offset into a world position. entropyForRings and threshold sum slot counts per tier and pass
 * the sums to StarComputationBenefits.entropy.
 */
package com.zenrefen.molecularmanipulator.starcomputation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The nine anchor rings of a Star Orrery, by ring index 0..8. Rings 0-2 hold reference anchors,
 * 3-5 quantum and 6-8 terminal anchors. Each ring is a circle around the core in the plane whose
 * normal its yaw and pitch give, with its slots evenly spaced on it. The slot counts make the
 * entropy of n lit rings equal the threshold of level n.
 */
public final class StarOrreryLayout {
    public static final int RINGS = 9;
    /**
     * Per tier, rings 0-2 hold 90 slots in all, and rings 3-5 and 6-8 hold 81 each.
     */
    private static final int[] SLOTS = {9, 18, 63, 9, 27, 45, 9, 27, 45};
    /** Unrotated slot offsets for a north-facing core, by ring and slot. */
    private static final BlockPos[][] OFFSETS = createOffsets();

    private StarOrreryLayout() {}

    /**
     * Out-of-range rings report 0 slots instead of indexing outside SLOTS.
     */
    public static int slotCount(int ring) {
        return ring >= 0 && ring < RINGS ? SLOTS[ring] : 0;
    }

    public static int tierOf(int ring) {
        // Clamping maps any ring to a tier 0..2: ring 4 gives 1, ring -1 gives 0 and ring 12 gives
        // 2.
        return Math.clamp(ring, 0, RINGS - 1) / 3;
    }

    public static double radius(int ring) {
        // Ring 0 has radius 8 and each ring adds 3, so ring 8 has radius 32.
        return 8.0 + 3.0 * ring;
    }

    /** Degrees; 90 lays the ring flat. */
    public static double pitch(int ring) {
        // Within each tier the pitch steps 90, 75, 60; ring 4 gives 75.
        return 90.0 - 15.0 * (ring % 3);
    }

    /** Degrees around the vertical axis. */
    public static double yaw(int ring) {
        return 40.0 * ring;
    }

    /**
     * UP, DOWN and NORTH all fall to NONE, since the stored offsets are laid out for a
     * north-facing core.
     */
    public static Rotation rotationFor(Direction facing) {
        return switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * ring must be 0..8 and slot below slotCount(ring); other values index outside OFFSETS.
     */
    public static BlockPos offset(Direction facing, int ring, int slot) {
        return OFFSETS[ring][slot].rotate(rotationFor(facing));
    }

    public static BlockPos slot(BlockPos core, Direction facing, int ring, int slot) {
        return core.offset(offset(facing, ring, slot));
    }

    /** The entropy of the anchors in the first rings rings, counted by tier. */
    public static long entropyForRings(int rings) {
        long[] anchors = new long[3];
        // For rings = 4, tier 0 gets 9 + 18 + 63 = 90 and tier 1 gets 9, so the result is
        // entropy(90, 9, 0).
        for (int ring = 0; ring < Math.clamp(rings, 0, RINGS); ring++) anchors[tierOf(ring)] += SLOTS[ring];
        return StarComputationBenefits.entropy(anchors[0], anchors[1], anchors[2]);
    }

    /** The entropy that level needs: that of level lit rings. */
    public static int threshold(int level) {
        // The long entropy is narrowed to int here.
        return (int) entropyForRings(level);
    }

    private static BlockPos[][] createOffsets() {
        BlockPos[][] offsets = new BlockPos[RINGS][];
        for (int ring = 0; ring < RINGS; ring++) {
            double yaw = Math.toRadians(yaw(ring));
            double pitch = Math.toRadians(pitch(ring));
            // The rest normal +Y turned onto the ring's normal, as the renderer turns the ring.
            Quaternionf plane = new Quaternionf().rotationTo(0, 1, 0, (float) (Math.cos(pitch) * Math.cos(yaw)),
                    (float) Math.sin(pitch), (float) (Math.cos(pitch) * Math.sin(yaw)));
            offsets[ring] = new BlockPos[SLOTS[ring]];
            for (int slot = 0; slot < SLOTS[ring]; slot++) {
                // Slots are 2π/n apart. For ring 0 (radius 8, 9 slots) slot 0 starts at (8, 0, 0),
                // and the plane rotation is the identity there because pitch 90 makes the normal
                // +Y.
                double angle = 2.0 * Math.PI * slot / SLOTS[ring];
                Vector3f point = plane.transform(new Vector3f((float) (Math.cos(angle) * radius(ring)), 0.0F,
                        (float) (Math.sin(angle) * radius(ring))));
                offsets[ring][slot] = new BlockPos(Math.round(point.x), Math.round(point.y), Math.round(point.z));
            }
        }
        return offsets;
    }
}
