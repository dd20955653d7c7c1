/*
 * Tests the day time and a maximum roof brightness against fixed thresholds; night also needs sky
 * light and a running day cycle.
 */
package com.zenrefen.molecularmanipulator.blockentity;

/**
 * Night and roof-darkness rules for Star Sea calculation.
 */
public final class StarSeaCalculationEnvironment {
    public static final int DAY_LENGTH = 24000;
    public static final int NIGHT_START = 13000;
    public static final int NIGHT_END = 23000;
    public static final int MAX_ROOF_BRIGHTNESS = 7;
    public static final int ROOF_SAMPLE_HEIGHT = 9;

    private StarSeaCalculationEnvironment() {
    }

    public static boolean isNight(boolean hasSkyLight, boolean hasFixedTime,
                                  long dayTime) {
        // floorMod keeps the time in 0..23999 even for negative input: 37000 gives 13000, which is
        // night, and -1000 gives 23000, which is day because NIGHT_END is exclusive.
        long time = Math.floorMod(dayTime, DAY_LENGTH);
        return hasSkyLight && !hasFixedTime
                && time >= NIGHT_START && time < NIGHT_END;
    }

    /**
     * A brightness of 7 or less counts as dark.
     */
    public static boolean isDarkEnough(int maximumRoofBrightness) {
        return maximumRoofBrightness <= MAX_ROOF_BRIGHTNESS;
    }
}
