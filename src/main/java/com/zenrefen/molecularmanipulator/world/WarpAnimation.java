package com.zenrefen.molecularmanipulator.world;

/** Timing curves for the warp animation phases. */
public final class WarpAnimation {
    public static final int IDLE = 0, CHARGING = 1, ARRIVING = 2, PREPARING = 3;
    public static final int CHARGE_TICKS = 28, ARRIVAL_TICKS = 16, FADE_TICKS = 6;

    private WarpAnimation() {}

    /** Smoothstep of the progress clamped to [0, 1]. */
    public static float ease(float progress) {
        // A progress of 0.5 gives 0.25 × 2 = 0.5, and the slope is zero at both ends.
        float t = Math.clamp(progress, 0F, 1F); return t * t * (3F - 2F * t);
    }

    /** Key n locks between ticks 3 + 6n and 6 + 6n. */
    public static float keyLock(float age, int key) {
        // Key 2, for example, locks between ticks 15 and 18.
        return ease((age - 3F - key * 6F) / 3F);
    }

    public static boolean active(int phase, float age) {
        // Negative ages are never active, and PREPARING has no end time.
        return age >= 0F && (phase == PREPARING || phase == CHARGING && age < CHARGE_TICKS
                || phase == ARRIVING && age < ARRIVAL_TICKS);
    }

    /** Charging fades the screen in over its last six ticks; arrival fades it out over eight. */
    public static float screenOpacity(int phase, float age) {
        return switch (phase) {
            // The fade spans ages 22 to 28 and ends exactly at CHARGE_TICKS. Opacity peaks at
            // 0.96, never fully opaque.
            case CHARGING -> .96F * ease((age - 22F) / FADE_TICKS);
            case ARRIVING -> .96F * (1F - ease(age / 8F));
            default -> 0F;
        };
    }
}
