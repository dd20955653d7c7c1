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

    public void drawWithShader(org.joml.Matrix4f modelView, org.joml.Matrix4f projection, net.minecraft.client.renderer.ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC
    }
}
