// Stand-in for Minecraft's GlStateManager: GL state calls, which do nothing here (no GL); generated names only count up.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static int names;
    private static int activeTexture = 0x84C0;

    private GlStateManager() {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glUseProgram(int program) {
    }

    public static int _glGenBuffers() {
        // Counts up from 1 and is shared with vertex arrays; real GL hands out unused names.
        return ++names;
    }

    public static void _glDeleteBuffers(int buffer) {
    }

    public static int _glGenVertexArrays() {
        return ++names;
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _glDeleteVertexArrays(int array) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format,
            int type, java.nio.IntBuffer pixels) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1,
            int dstY1, int mask, int filter) {
    }

    /** Only the texture unit chosen is kept (GL_TEXTURE0 at first), so it can be read back. */
    public static void _activeTexture(int texture) {
        activeTexture = texture;
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _bindTexture(int texture) {
    }

    public static void _clearColor(float red, float green, float blue, float alpha) {
    }

    public static void _clearDepth(double depth) {
    }
}
