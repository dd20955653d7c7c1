package com.zenrefen.molecularmanipulator.client.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Projects a singularity's bounding cube to screen pixel bounds. When only some
 * of the eight corners lie in front of the camera, the whole screen is used so a
 * partially clipped halo is not cut off at the framebuffer edge.
 */
final class SingularityLensProjection {
    private SingularityLensProjection() {
    }

    record ScreenBounds(int x, int y, int width, int height) {
        boolean isEmpty() {
            // An empty box is never expanded; expand returns it unchanged.
            return width == 0 || height == 0;
        }

        ScreenBounds expand(int padding, int screenWidth, int screenHeight) {
            if (isEmpty()) {
                return this;
            }
            // Offsets are clamped to the screen. y counts from the bottom edge, as NDC does.
            int left = Math.max(0, x - padding);
            int bottom = Math.max(0, y - padding);
            int right = Math.min(screenWidth, x + width + padding);
            int top = Math.min(screenHeight, y + height + padding);
            return new ScreenBounds(left, bottom, right - left, top - bottom);
        }
    }

    static ScreenBounds screenBounds(
            Vector3f center, float radius, Matrix4f projection, int width, int height
    ) {
        // Copies the projection, so the caller's matrix is not changed.
        Matrix4f clipFromLocal = new Matrix4f(projection).translate(center);
        return screenBounds(clipFromLocal, radius, width, height);
    }

    static ScreenBounds screenBounds(
            Matrix4f clipFromLocal, float radius, int width, int height
    ) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        int inFront = 0;
        Vector4f corner = new Vector4f();
        // Bits 0, 1 and 2 of index pick the sign of x, y and z, giving the eight corners of a cube
        // of side 2 * radius.
        for (int index = 0; index < 8; index++) {
            corner.set(
                    (index & 1) == 0 ? -radius : radius,
                    (index & 2) == 0 ? -radius : radius,
                    (index & 4) == 0 ? -radius : radius,
                    1.0F
            );
            clipFromLocal.transform(corner);
            // Corners with w <= 0 are behind the camera, and dividing by w would mirror them.
            if (corner.w <= 0.0F) {
                continue;
            }
            inFront++;
            float x = corner.x / corner.w;
            float y = corner.y / corner.w;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        if (inFront == 0) {
            return new ScreenBounds(0, 0, 0, 0);
        }
        if (inFront < 8) {
            return new ScreenBounds(0, 0, width, height);
        }
        // All eight corners lie past one edge of NDC, so nothing is visible.
        if (maxX < -1.0F || minX > 1.0F || maxY < -1.0F || minY > 1.0F) {
            return new ScreenBounds(0, 0, 0, 0);
        }

        // NDC maps to pixels with a 1-pixel margin. With width 1920, minX -0.5 gives 480, so left
        // is 479.
        int left = Math.clamp(
                (int) Math.floor((minX * 0.5F + 0.5F) * width) - 1, 0, width
        );
        int bottom = Math.clamp(
                (int) Math.floor((minY * 0.5F + 0.5F) * height) - 1, 0, height
        );
        int right = Math.clamp(
                (int) Math.ceil((maxX * 0.5F + 0.5F) * width) + 1, 0, width
        );
        int top = Math.clamp(
                (int) Math.ceil((maxY * 0.5F + 0.5F) * height) + 1, 0, height
        );
        return new ScreenBounds(left, bottom, right - left, top - bottom);
    }

    /**
     * Returns the sphere center transformed by the pose and then by the view
     * matrix, so it lies in view space.
     */
    static Vector3f centerInViewSpace(Matrix4f pose, float localY, Matrix4f view) {
        Vector3f center = pose.transformPosition(0.0F, localY, 0.0F, new Vector3f());
        view.transformPosition(center);
        return center;
    }

    /**
     * Inverts the projection that is actually rendered rather than rebuilding
     * it from field of view or clip planes.
     */
    static Matrix4f inverseProjection(Matrix4f renderedProjection) {
        // Works on a copy, so the rendered projection stays intact.
        return new Matrix4f(renderedProjection).invert();
    }

    static Vector3f viewOrigin(Matrix4f inverseProjection) {
        Vector4f eye = inverseProjection.transform(new Vector4f(0.0F, 0.0F, -1.0F, 0.0F));
        // Divides by w, so the result is finite only when the transformed w is nonzero.
        return new Vector3f(eye.x, eye.y, eye.z).div(eye.w);
    }
}
