// Stand-in for Minecraft's RenderTarget: a framebuffer of a given size; binding and freeing it make no GL call.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;
    private boolean stencilEnabled;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void bindWrite(boolean setViewport) {
    }

    /**
     * Always 0 here; Minecraft's RenderTarget returns the GL colour texture it created.
     */
    public int getColorTextureId() {
        return 0;
    }

    public int getDepthTextureId() {
        return 0;
    }

    public void setFilterMode(int filterMode) {
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public void destroyBuffers() {
    }
}
