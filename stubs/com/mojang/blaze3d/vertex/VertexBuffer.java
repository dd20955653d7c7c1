// Stand-in for Minecraft's VertexBuffer: a GPU-resident mesh; uploading releases the batch, and binding and drawing do nothing.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        mesh.close();
    }

    public void draw() {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC
    }
}
