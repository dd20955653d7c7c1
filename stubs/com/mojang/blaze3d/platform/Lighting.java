// Stand-in for Minecraft's Lighting: the light directions set up for drawing items; the stand-in draws nothing, so nothing is set.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }
}
