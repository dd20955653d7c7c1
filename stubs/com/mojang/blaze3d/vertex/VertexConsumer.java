// Stand-in for Minecraft's VertexConsumer: receives vertices; the matrix and packed-colour forms work out their values for real.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    /** Adds the vertex at the position the matrix moves (x, y, z) to. */
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f moved = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(moved.x, moved.y, moved.z);
    }

    /** Sets the colour from a packed ARGB value. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }
}
