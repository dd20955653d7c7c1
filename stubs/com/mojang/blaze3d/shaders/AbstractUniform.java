// Stand-in for Minecraft's AbstractUniform: a shader uniform; setting it makes no GL call.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class AbstractUniform {
    public void set(float value) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z) {
    }

    public void set(int x, int y, int z, int w) {
    }

    public void set(float[] values) {
    }

    public void set(Vector3f value) {
    }

    public void set(Matrix4f value) {
    }
}
