/*
 * Eases a visual clock and power level toward per-mode targets across irregular time samples, so
 * mode changes blend instead of jumping.
 */
package com.zenrefen.molecularmanipulator.client.render;

/** Bounded continuity of a visual clock and power across samples. */
public final class SingularityEffectState {
    private double previous = Double.NaN;
    private double clock;
    private double power;
    private double speed;

    public SingularityStructureEffects.Frame sample(double now, int mode, double age) {
        double target = switch (mode) {
            case 1 -> 1.0;
            case 2 -> 0.48;
            case 3, 4 -> 0.28;
            default -> 0.62;
        };
        double targetSpeed = switch (mode) {
            case 1 -> 1.0;
            case 2 -> 0.18;
            case 3, 4 -> 0.4;
            default -> 0.35;
        };
        // The first sample, or time falling back more than 40, resets all state to the targets.
        if (Double.isNaN(previous) || now < previous - 40.0) {
            previous = now;
            clock = now % 24000.0;
            power = target;
            speed = targetSpeed;
        }
        double delta = Math.min(40.0, Math.max(0.0, now - previous));
        double oldSpeed = speed;
        // Exponential easing over the clamped step; a 20-unit step covers 1 - e^-1, about 63% of
        // the gap.
        double ease = 1.0 - Math.exp(-delta / 20.0);
        power += (target - power) * ease;
        speed += (targetSpeed - speed) * ease;
        // The clock advances by the mean of old and new speed and wraps at 24000.
        clock = (clock + delta * (speed + oldSpeed) * 0.5) % 24000.0;
        previous = Math.max(previous, now);
        return new SingularityStructureEffects.Frame(
                (float) clock,
                (float) Math.min(160.0, Math.max(0.0, age)),
                (float) power
        );
    }
}
