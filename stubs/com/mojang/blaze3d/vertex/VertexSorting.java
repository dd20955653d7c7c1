// Stand-in for Minecraft's VertexSorting: orders quads by their centroids, farthest first, so translucent quads draw back to front.
package com.mojang.blaze3d.vertex;

import java.util.function.ToDoubleFunction;

import it.unimi.dsi.fastutil.ints.IntArrays;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byKey(centroid -> centroid.lengthSquared());
    VertexSorting ORTHOGRAPHIC_Z = byKey(centroid -> -centroid.z());

    /** The quad indices in drawing order. */
    int[] sort(Vector3f[] centroids);

    private static VertexSorting byKey(ToDoubleFunction<Vector3f> key) {
        return centroids -> {
            double[] keys = new double[centroids.length];
            int[] order = new int[centroids.length];
            for (int index = 0; index < centroids.length; index++) {
                keys[index] = key.applyAsDouble(centroids[index]);
                order[index] = index;
            }
            IntArrays.mergeSort(order, (a, b) -> Double.compare(keys[b], keys[a]));
            return order;
        };
    }
}
