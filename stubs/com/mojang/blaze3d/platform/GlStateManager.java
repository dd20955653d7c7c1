// Stand-in for Minecraft's GlStateManager: GL state calls, which do nothing here (no GL).
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _glUseProgram(int program) {
    }
}
