// Stand-in for Minecraft's BufferUploader: takes a finished batch and releases it; nothing is drawn.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }

    /** Forgets the vertex buffer last bound; the stand-in binds none. */
    public static void invalidate() {
    }
}
