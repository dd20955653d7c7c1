/*
 * Queues nebula volumes during level rendering and draws them once the level is finished, as a
 * screen-space ray-march over a copy of the scene. enqueue snapshots the pose, animation times and
 * current fog into the shared PENDING list. render empties that list at AFTER_SKY and consumes it
 * at AFTER_LEVEL, farthest volume first. For each volume, the sphere of FIELD_RADIUS is projected
 * to a pixel rectangle, and the scene's color and depth under it are blitted into the scene
 * target. Large rectangles are marched at half resolution before compositing, while small ones are
 * integrated directly by the composite shader. SavedState brackets all GL work so the bindings and
 * flags captured on entry are put back afterwards.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.GlStateBackup;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class StarOrreryNebulaRenderer {
    /**
     * Radius of the nebula sphere in nebula space, used both to project the on-screen rectangle
     * and as the FieldRadius uniform, so the drawn quad and the shader's march agree on the
     * volume's extent.
     */
    public static final float FIELD_RADIUS = 13.4F;

    /**
     * Per-volume snapshot taken at enqueue time; fog values are read then because the RenderSystem
     * fog state may differ by the time AFTER_LEVEL runs.
     */
    private record Volume(Matrix4f pose, float time, float flowTime, int quality, double distanceSqr, float fogStart,
                          float fogEnd, int fogShape) {}

    /**
     * Filled between AFTER_SKY and AFTER_LEVEL of one frame and cleared on every exit from render,
     * so volumes never carry over to the next frame.
     */
    private static final List<Volume> PENDING = new ArrayList<>();
    /**
     * Full-resolution copy of the main target's color and depth (with stencil when the main target
     * has it), sampled with nearest filtering as SceneColor and SceneDepth.
     */
    private static RenderTarget scene;
    /**
     * Half-resolution target whose color texture is reallocated as RGBA16F, holding the coarse
     * march result read back as VolumeColor.
     */
    private static RenderTarget volumeTarget;

    private StarOrreryNebulaRenderer() {}

    /**
     * Only the ring count decides visibility: any volume with at least one lit ring is queued,
     * whatever its distance.
     */
    static boolean visible(int litRings, double distanceSqr) {
        return litRings > 0;
    }

    /**
     * With quality 0 or below, both times are stored as 0, so the nebula is frozen;
     * configureVolume also sets Dynamics to 0 in that case.
     */
    public static void enqueue(final PoseStack poseStack, final int litRings, final float time, final float flowTime,
                               final int quality, final double distanceSqr) {
        if (!visible(litRings, distanceSqr)) return;
        // The pose matrix is copied because the PoseStack entry is reused after this call returns.
        PENDING.add(new Volume(new Matrix4f(poseStack.last().pose()),
                quality > 0 ? time : 0.0F, quality > 0 ? flowTime : 0.0F, quality, distanceSqr,
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                RenderSystem.getShaderFogShape().getIndex()));
    }

    /**
     * modelView times nebulaToCamera maps nebula space to view space; its inverse carries
     * view-space rays into nebula space. A fresh matrix is built, so neither argument is modified.
     */
    static Matrix4f viewToNebula(Matrix4f nebulaToCamera, Matrix4f modelView) {
        return new Matrix4f(modelView).mul(nebulaToCamera).invert();
    }

    /**
     * Rounds half the size up and never returns less than 1, e.g. 1920 gives 960, 1081 gives 541,
     * and 0 or 1 give 1.
     */
    static int marchDimension(final int fullDimension) {
        return Math.max(1, (fullDimension + 1) / 2);
    }

    /**
     * The long product avoids int overflow. A 128 by 128 rectangle (16384 pixels) takes the coarse
     * path; 127 by 129 (16383) is integrated directly.
     */
    static boolean reducedResolution(SingularityLensProjection.ScreenBounds clippedViewport) {
        return (long) clippedViewport.width() * clippedViewport.height() >= 16_384L;
    }

    /**
     * Left and bottom round down while right and top round up, so the scaled rectangle always
     * covers the source. For example, x 5 and width 10 scaled from 1920 to 960 gives left 2 and
     * right 8, a width of 6.
     */
    static SingularityLensProjection.ScreenBounds scaleBounds(SingularityLensProjection.ScreenBounds source,
                                                             final int sourceWidth, final int sourceHeight,
                                                             final int targetWidth, final int targetHeight) {
        final int left = (int) ((long) source.x() * targetWidth / sourceWidth);
        final int bottom = (int) ((long) source.y() * targetHeight / sourceHeight);
        final int right = (int) (((long) (source.x() + source.width()) * targetWidth + sourceWidth - 1L) / sourceWidth);
        final int top = (int) (((long) (source.y() + source.height()) * targetHeight + sourceHeight - 1L) / sourceHeight);
        return new SingularityLensProjection.ScreenBounds(left, bottom, right - left, top - bottom);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Dropping the queue here keeps only volumes enqueued during this frame's level pass.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            PENDING.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Without both shaders nothing can be drawn, so the queue is discarded rather than kept.
        if (PENDING.isEmpty() || OmniShaders.starOrreryNebula() == null
                || OmniShaders.starOrreryNebulaComposite() == null) {
            PENDING.clear();
            return;
        }
        final RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        if (target.width <= 0 || target.height <= 0) {
            PENDING.clear();
            return;
        }
        // SavedState records GL state before anything below changes it; the finally block empties
        // the queue even if drawing throws.
        try (SavedState ignored = new SavedState()) {
            // Scissor, stencil, logic op and color mask are reset so the blits and quads write
            // every channel of their whole rectangle.
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.disableColorLogicOp();
            RenderSystem.colorMask(true, true, true, true);
            ensureTargets(target);
            // The quads are screen-space passes: depth is neither tested nor written, and with
            // blending off the composite output replaces the pixels it covers, since the shader
            // samples the scene copy itself.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();

            // Inverse projection and ray origin depend only on the camera, so they are shared by
            // all volumes.
            final Matrix4f inverseProjection = SingularityLensProjection.inverseProjection(event.getProjectionMatrix());
            final Vector3f origin = SingularityLensProjection.viewOrigin(inverseProjection);
            // Far-to-near order, combined with a fresh scene copy per volume, lets nearer volumes
            // composite over the result of farther ones.
            PENDING.sort(Comparator.comparingDouble(Volume::distanceSqr).reversed());
            for (Volume volume : PENDING) {
                final Matrix4f modelCamera = new Matrix4f(event.getProjectionMatrix())
                        .mul(event.getModelViewMatrix()).mul(volume.pose);
                final SingularityLensProjection.ScreenBounds clippedViewport =
                        SingularityLensProjection.screenBounds(modelCamera, FIELD_RADIUS, target.width, target.height);
                // Volumes whose sphere projects entirely off screen are skipped.
                if (clippedViewport.isEmpty()) continue;
                boolean coarse = reducedResolution(clippedViewport);
                // The viewport is mapped to volume-target texels and passed to expand with a
                // margin of 1 and that target's size; the result is then mapped back to full
                // resolution.
                var marchBounds = scaleBounds(clippedViewport, target.width, target.height,
                        volumeTarget.width, volumeTarget.height).expand(1, volumeTarget.width, volumeTarget.height);
                var depthBounds = scaleBounds(marchBounds, volumeTarget.width, volumeTarget.height,
                        target.width, target.height).expand(1, target.width, target.height);
                // On the coarse path the copy must cover the full-resolution pixels behind every
                // march texel, so the larger depthBounds is used; the direct path only reads
                // inside clippedViewport.
                copyScene(target, coarse ? depthBounds : clippedViewport);

                // The march shader writes only the marchBounds texels of the half-resolution
                // target, which the composite pass then reads.
                if (coarse) {
                    volumeTarget.bindWrite(true);
                    ShaderInstance shader = OmniShaders.starOrreryNebula();
                    configureVolume(shader, volume, event.getModelViewMatrix(), inverseProjection, origin);
                    RenderSystem.setShader(() -> shader);
                    drawQuad(marchBounds, volumeTarget.width, volumeTarget.height);
                }

                // The composite always runs at full resolution over the clipped viewport of the
                // main target.
                target.bindWrite(true);
                ShaderInstance composite = OmniShaders.starOrreryNebulaComposite();
                configureVolume(composite, volume, event.getModelViewMatrix(), inverseProjection, origin);
                composite.setSampler("SceneColor", scene.getColorTextureId());
                composite.setSampler("VolumeColor", volumeTarget.getColorTextureId());
                composite.safeGetUniform("SceneSize").set(scene.width, scene.height);
                // The bounds are passed as inclusive last-texel coordinates, e.g. x 10 and width
                // 20 give 10 to 29.
                composite.safeGetUniform("MarchBounds")
                        .set(marchBounds.x(), marchBounds.y(), marchBounds.x() + marchBounds.width() - 1,
                                marchBounds.y() + marchBounds.height() - 1);
                // 1 tells the composite shader that no coarse march was done for this volume, so
                // it integrates the volume itself instead of using VolumeColor.
                composite.safeGetUniform("IntegrateDirect").set(coarse ? 0 : 1);
                RenderSystem.setShader(() -> composite);
                drawQuad(clippedViewport, target.width, target.height);
            }
        } finally {
            PENDING.clear();
        }
    }

    private static void ensureTargets(final RenderTarget target) {
        // Both targets are destroyed together when size or stencil use changes, so volumeTarget is
        // rebuilt at half the new size too.
        if (scene != null && (scene.width != target.width || scene.height != target.height
                || scene.isStencilEnabled() != target.isStencilEnabled())) destroyTargets();
        if (scene == null) {
            scene = new TextureTarget(target.width, target.height, true, Minecraft.ON_OSX);
            if (target.isStencilEnabled()) scene.enableStencil();
            scene.setFilterMode(GL11.GL_NEAREST);
        }
        if (volumeTarget == null) {
            volumeTarget = new TextureTarget(marchDimension(target.width), marchDimension(target.height),
                    false, Minecraft.ON_OSX);
            // The color storage is replaced with a half-float texture with no initial data; the
            // texture binding is reset to 0 afterwards.
            GlStateManager._bindTexture(volumeTarget.getColorTextureId());
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, volumeTarget.width,
                    volumeTarget.height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, null);
            GlStateManager._bindTexture(0);
        }
    }

    /**
     * Copies only the given rectangle, at the same coordinates in both framebuffers. Nearest
     * filtering is needed because a depth blit with linear filtering is invalid in OpenGL.
     */
    private static void copyScene(final RenderTarget source, final SingularityLensProjection.ScreenBounds clip) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.frameBufferId);
        final int right = clip.x() + clip.width();
        final int top = clip.y() + clip.height();
        GlStateManager._glBlitFrameBuffer(clip.x(), clip.y(), right, top, clip.x(), clip.y(), right, top,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /**
     * Sets the uniforms shared by the march and composite shaders, so both reconstruct the same
     * rays, nebula transform, fog and animation state.
     */
    private static void configureVolume(ShaderInstance shader, Volume volume, Matrix4f modelView,
                                        Matrix4f inverseProjection, Vector3f origin) {
        shader.setSampler("SceneDepth", scene.getDepthTextureId());
        shader.safeGetUniform("MarchSize").set(volumeTarget.width, volumeTarget.height);
        shader.safeGetUniform("InverseProjection").set(inverseProjection);
        shader.safeGetUniform("ViewToNebula").set(viewToNebula(volume.pose, modelView));
        shader.safeGetUniform("RayOrigin").set(origin);
        shader.safeGetUniform("FieldRadius").set(FIELD_RADIUS);
        shader.safeGetUniform("NebulaToCamera").set(volume.pose);
        shader.safeGetUniform("VolumeFogStart").set(volume.fogStart);
        shader.safeGetUniform("VolumeFogEnd").set(volume.fogEnd);
        shader.safeGetUniform("VolumeFogShape").set(volume.fogShape);
        shader.safeGetUniform("NebulaTime").set(volume.time);
        shader.safeGetUniform("FlowTime").set(volume.flowTime);
        shader.safeGetUniform("Detail").set(StarOrreryEffects.isDetailed(volume.quality, volume.distanceSqr) ? 1.0F : 0.0F);
        shader.safeGetUniform("Dynamics").set(volume.quality > 0 ? 1.0F : 0.0F);
    }

    /**
     * Converts a pixel rectangle to normalized device coordinates; for example, x 480 and width
     * 960 on a 1920-wide target give -0.5 to 0.5.
     */
    private static void drawQuad(final SingularityLensProjection.ScreenBounds bounds, final int targetWidth,
                                 final int targetHeight) {
        final float left = 2.0F * bounds.x() / targetWidth - 1.0F;
        final float bottom = 2.0F * bounds.y() / targetHeight - 1.0F;
        final float right = 2.0F * (bounds.x() + bounds.width()) / targetWidth - 1.0F;
        final float top = 2.0F * (bounds.y() + bounds.height()) / targetHeight - 1.0F;
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        buffer.addVertex(left, bottom, 0.0F);
        buffer.addVertex(right, bottom, 0.0F);
        buffer.addVertex(right, top, 0.0F);
        buffer.addVertex(left, top, 0.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * GPU targets are freed when leaving a world and are recreated on the next render.
     */
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }

    private static void destroyTargets() {
        if (scene != null) {
            scene.destroyBuffers();
            scene = null;
        }
        if (volumeTarget != null) {
            volumeTarget.destroyBuffers();
            volumeTarget = null;
        }
    }

    /**
     * Must run on the render thread. It empties the queue and skips GL work when neither target
     * exists.
     */
    public static void release() {
        RenderSystem.assertOnRenderThreadOrInit();
        PENDING.clear();
        if (scene == null && volumeTarget == null) return;
        // Freeing buffers can change framebuffer and texture bindings, so destruction is bracketed
        // by SavedState.
        try (SavedState ignored = new SavedState()) {
            destroyTargets();
        }
    }

    /**
     * Captures shader, program, framebuffers, vertex array, array buffer, the first three texture
     * units, viewport, clear values, stencil and the flags GlStateBackup covers, then restores
     * them on close.
     */
    private static final class SavedState implements AutoCloseable {
        private final GlStateBackup flags = new GlStateBackup();
        private final ShaderInstance shader = RenderSystem.getShader();
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int array = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int buffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        private final int[] viewport = new int[4];
        private final int[] textures = new int[3];
        private final float[] clearColor = new float[4];
        private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        private final int activeTexture = GlStateManager._getActiveTexture();
        private final int activeBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        /**
         * Field initializers run before this body, so activeTexture and activeBinding reflect the
         * unit active on entry, before the loop switches units.
         */
        SavedState() {
            RenderSystem.backupGlState(this.flags);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, this.clearColor);
            for (int unit = 0; unit < this.textures.length; unit++) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                this.textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
            GlStateManager._activeTexture(this.activeTexture);
        }

        @Override public void close() {
            RenderSystem.setShader(() -> this.shader);
            GlStateManager._glUseProgram(this.program);
            // Clears BufferUploader's cached buffer so the next draw rebinds it instead of
            // assuming the restored bindings are its own.
            BufferUploader.invalidate();
            GlStateManager._glBindVertexArray(this.array);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, this.buffer);
            for (int unit = 0; unit < this.textures.length; unit++) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                GlStateManager._bindTexture(this.textures[unit]);
            }
            // The active unit and its binding are restored after the per-unit loop, because the
            // loop leaves unit 2 active.
            GlStateManager._activeTexture(this.activeTexture);
            GlStateManager._bindTexture(this.activeBinding);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.draw);
            RenderSystem.viewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
            RenderSystem.clearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
            RenderSystem.clearDepth(this.clearDepth);
            if (this.stencil) GL11.glEnable(GL11.GL_STENCIL_TEST); else GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.restoreGlState(this.flags);
        }
    }
}
