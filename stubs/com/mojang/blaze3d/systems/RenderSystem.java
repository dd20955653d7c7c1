// Stand-in for Minecraft's RenderSystem: render state calls, which do nothing here (no GL); it keeps the current shader, the matrices, the render thread and its queued calls.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;

public final class RenderSystem {
    // The thread that first uses the renderer stands for the render thread.
    private static final Thread RENDER_THREAD = Thread.currentThread();
    // Run once per frame by the game; the stand-in draws no frames.
    private static final Queue<RenderCall> RECORDED = new ConcurrentLinkedQueue<>();
    private static final AutoStorageIndexBuffer SEQUENTIAL_QUADS = new AutoStorageIndexBuffer();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == RENDER_THREAD;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    /** The stand-in starts the game on the render thread, so this is the same check. */
    public static void assertOnRenderThreadOrInit() {
        assertOnRenderThread();
    }

    public static void recordRenderCall(RenderCall call) {
        RECORDED.add(call);
    }

    /**
     * Does nothing; Minecraft's RenderSystem records the texture bound to that unit.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
        RenderSystem.shader = shader.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static void activeTexture(int texture) {
    }

    public static void texParameter(int target, int name, int value) {
    }

    /** The fog of the frame being drawn; the stand-in draws no frames and keeps its starting values. */
    public static float getShaderFogStart() {
        return 0F;
    }

    public static float getShaderFogEnd() {
        return 1F;
    }

    public static com.mojang.blaze3d.shaders.FogShape getShaderFogShape() {
        return com.mojang.blaze3d.shaders.FogShape.SPHERE;
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }

    public static void clearDepth(double depth) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void blendFunc(int source, int destination) {
    }

    public static void defaultBlendFunc() {
    }

    public static void depthMask(boolean write) {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void disableColorLogicOp() {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    /**
     * Saves nothing, so restoring changes nothing, unlike Minecraft.
     */
    public static void backupGlState(GlStateBackup state) {
    }

    public static void restoreGlState(GlStateBackup state) {
    }

    public static void drawElements(int mode, int count, int type) {
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        // Ignores the mode and always gives the quad buffer; Minecraft keeps separate buffers for
        // quads, lines and other modes.
        return SEQUENTIAL_QUADS;
    }

    /** The shared index buffer for quads drawn in written order; it grows to the largest count bound. */
    public static final class AutoStorageIndexBuffer {
        private int capacity;

        private AutoStorageIndexBuffer() {
        }

        /**
         * Only the largest count is kept; Minecraft also grows and binds a GL index buffer here.
         */
        public void bind(int indexCount) {
            capacity = Math.max(capacity, indexCount);
        }

        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.least(capacity / 6 * 4);
        }
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}
