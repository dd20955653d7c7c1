// Stand-in for Minecraft's Frustum: the view volume of the projection and model-view matrices, tested against boxes with real maths (JOML).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    /**
     * The box is tested as given, while Minecraft's Frustum first subtracts the camera position
     * passed to prepare.
     */
    public boolean isVisible(AABB box) {
        return intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX,
                (float) box.maxY, (float) box.maxZ);
    }
}
