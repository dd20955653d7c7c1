/*
 * Supplies the shared timeline and flight paths for turning Primordial Crystal Cores into Star
 * Marrow Seeds. An animation age in ticks falls into an intake window (72 to 112) and then a
 * delivery window (112 to 160). Each window's progress drives a cubic Bézier: intake carries the
 * item from INPUT to BLACK, and delivery carries it from WHITE_OUTLET to OUTPUT.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Shared timing and geometry for Primordial Crystal Core → Star Marrow Seed. */
public final class LabCrystallization {
    public static final int INTAKE_START = 72, ABSORBED = 112, DURATION = 160;
    public static final Vec3 INPUT = new Vec3(-2.25, 3.45, 48.25), OUTPUT = new Vec3(2.25, 3.45, 48.25);
    public static final Vec3 BLACK = new Vec3(-13, 12, 0), WHITE_OUTLET = new Vec3(13, 12, 5.6);

    private LabCrystallization() {}

    /**
     * Converts the whole stack at once and keeps its count; any other item yields EMPTY.
     */
    public static ItemStack resultFor(ItemStack input) {
        return input.is(ModContent.PRIMORDIAL_CRYSTAL_CORE.get())
                ? new ItemStack(ModContent.STAR_MARROW_SEED.get(), input.getCount()) : ItemStack.EMPTY;
    }

    /**
     * Gives linear progress through [from, to], clamped to [0, 1]. For example, age 92 in the
     * window 72 to 112 gives 20 / 40 = 0.5, and any age before from gives 0.
     */
    public static float portion(float age, int from, int to) {
        return Mth.clamp((age - from) / (to - from), 0F, 1F);
    }

    public static boolean intake(float age) { return age >= INTAKE_START && age < ABSORBED; }
    public static boolean delivery(float age) { return age >= ABSORBED && age < DURATION; }

    public static Vec3 inputPosition(float age) {
        return curve(INPUT, new Vec3(-5, 7, 35), new Vec3(-16, 17, 16), BLACK, portion(age, INTAKE_START, ABSORBED));
    }

    public static Vec3 outputPosition(float age) {
        return curve(WHITE_OUTLET, new Vec3(15, 16, 16), new Vec3(4, 7, 34), OUTPUT, portion(age, ABSORBED, DURATION));
    }

    /** Cubic Bézier curve through the four control points. */
    private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        // At t = 0 the result is a and at t = 1 it is d; b and c only bend the path between them.
        double u = 1 - t;
        return a.scale(u * u * u).add(b.scale(3 * u * u * t)).add(c.scale(3 * u * t * t)).add(d.scale(t * t * t));
    }
}
