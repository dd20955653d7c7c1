// Stand-in for Minecraft's MeshData: a finished batch of vertices, which nothing here draws.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    MeshData(VertexFormat.Mode mode, int vertexCount) {
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "MeshData[" + mode + ", " + vertexCount + " vertices]";
    }
}
