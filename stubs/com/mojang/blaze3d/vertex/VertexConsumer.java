// Stand-in for Minecraft's VertexConsumer: receives vertices; the matrix, pose, packed-colour, whole-vertex and baked-quad forms work out their values for real.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** Adds the vertex at the position the matrix moves (x, y, z) to. */
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f moved = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(moved.x, moved.y, moved.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    /** Sets the normal turned by the pose's normal matrix. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f turned = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(turned.x, turned.y, turned.z);
    }

    /** A whole vertex at once: packed ARGB colour, texture coordinates, packed overlay and light, and normal. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(normalX, normalY, normalZ);
    }

    /**
     * Writes a baked quad moved by the pose: each vertex's colour is the tint times its
     * brightness (times the quad's own colour when asked), and its light no darker than the quad's.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue,
            float alpha, int[] lights, int overlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int corner = 0; corner < 4; corner++) {
            int at = corner * 8;
            pose.pose().transformPosition(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]),
                    Float.intBitsToFloat(data[at + 2]), position);
            int packedNormal = data[at + 7];
            pose.transformNormal((byte) packedNormal / 127.0F, (byte) (packedNormal >> 8) / 127.0F,
                    (byte) (packedNormal >> 16) / 127.0F, normal);
            float r = red * brightness[corner];
            float g = green * brightness[corner];
            float b = blue * brightness[corner];
            if (readExistingColor) {
                int existing = data[at + 3];
                r *= (existing & 0xFF) / 255.0F;
                g *= (existing >> 8 & 0xFF) / 255.0F;
                b *= (existing >> 16 & 0xFF) / 255.0F;
            }
            int color = (int) (alpha * 255.0F) << 24 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8 | (int) (b * 255.0F);
            int baked = data[at + 6];
            int light = Math.max(lights[corner] & 0xFFFF, baked & 0xFFFF) | Math.max(lights[corner] >>> 16, baked >>> 16) << 16;
            addVertex(position.x, position.y, position.z, color, Float.intBitsToFloat(data[at + 4]),
                    Float.intBitsToFloat(data[at + 5]), overlay, light, normal.x, normal.y, normal.z);
        }
    }

    /** Sets the colour from a packed ARGB value. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    /** Packed overlay coordinates: u in the low 16 bits, v in the high 16 bits. */
    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >>> 16);
    }

    /** Packed light: block light in the low 16 bits, sky light in the high 16 bits. */
    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >>> 16);
    }
}
