// Stand-in for Minecraft's TextureTarget: an off-screen framebuffer with a colour texture.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        // The depth and error flags are ignored and no buffers are created, unlike Minecraft.
        super(width, height);
    }
}
