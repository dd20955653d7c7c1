// Stand-in for Minecraft's FogShape: fog by distance from the eye, or by horizontal distance; the index the shaders read.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0),
    CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
