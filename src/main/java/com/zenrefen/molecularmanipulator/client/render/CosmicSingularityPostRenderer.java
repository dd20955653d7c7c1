/*
 * Renderers call enqueue during the frame with their current pose and lens parameters. The
 * AFTER_SKY stage empties the queue. The AFTER_LEVEL stage sorts it, copies each lens's screen
 * rectangle into the scene texture and redraws that rectangle through the cosmic_singularity
 * shader. The scene texture persists across frames, is rebuilt when the main target's size changes
 * and is freed on logout. GL state and the previous shader are saved around the passes and
 * restored afterwards.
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
import org.lwjgl.opengl.GL30;

/**
 * Bends the finished scene around the singularities queued this frame. After the level is drawn,
 * each one's screen region is copied out and drawn again through the lens shader, farthest first.
 */
@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class CosmicSingularityPostRenderer {
    /** The pose is copied at enqueue time, because the renderer's stack keeps changing. */
    private record Singularity(Matrix4f pose, boolean warm, float timeTicks, float horizonLengthSq, float mass,
            float radius) {
    }

    /**
     * Filled by enqueue and emptied by render at AFTER_SKY and again after every AFTER_LEVEL,
     * whether or not anything was drawn.
     */
    private static final List<Singularity> PENDING = new ArrayList<>();
    /**
     * Colour-only copy of the main target that the shader samples; null until the first lens is
     * drawn or after release.
     */
    private static RenderTarget scene;

    private CosmicSingularityPostRenderer() {
    }

    /**
     * Entries must arrive before AFTER_LEVEL of the same frame; any queued later are dropped at
     * the next AFTER_SKY.
     */
    public static void enqueue(PoseStack poses, boolean warm, float timeTicks, float horizonLengthSq, float mass,
            float radius) {
        PENDING.add(new Singularity(new Matrix4f(poses.last().pose()), warm, timeTicks, horizonLengthSq, mass,
                radius));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Each frame starts empty, so a singularity no longer rendered leaves no lens behind.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            PENDING.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        try {
            ShaderInstance shader = OmniShaders.cosmicSingularity();
            RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
            // With nothing queued, no shader loaded yet or a zero-sized target, nothing is drawn;
            // the outer finally still clears the queue.
            if (PENDING.isEmpty() || shader == null || target.width <= 0 || target.height <= 0) return;
            // The squared distance of the horizon orders the lenses, so a nearer one bends what a
            // farther one drew.
            PENDING.sort(Comparator.comparingDouble(Singularity::horizonLengthSq).reversed());
            GlStateBackup state = new GlStateBackup();
            ShaderInstance previous = RenderSystem.getShader();
            // Both the GL state and the bound shader are saved, because the passes below disable
            // depth and blending and swap shaders.
            RenderSystem.backupGlState(state);
            try {
                // A size mismatch, such as a resize from 1920x1080 to 1280x720, frees the old copy
                // and allocates a new one at the target's size.
                if (scene == null || scene.width != target.width || scene.height != target.height) {
                    release();
                    scene = new TextureTarget(target.width, target.height, false, Minecraft.ON_OSX);
                }
                // The lens quad replaces pixels outright: no depth test against the level, no
                // depth writes and no blending with what is under it.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableBlend();
                for (Singularity singularity : PENDING) draw(event, target, shader, singularity);
            } finally {
                RenderSystem.setShader(() -> previous);
                RenderSystem.restoreGlState(state);
            }
        } finally {
            // Cleared even if a pass throws, so a failed frame does not replay its lenses.
            PENDING.clear();
        }
    }

    private static void draw(RenderLevelStageEvent event, RenderTarget target, ShaderInstance shader,
            Singularity singularity) {
        // The lens centre is the pose's origin taken into view space with the frame's model-view
        // matrix; the same vector goes to the shader as Centre.
        Vector3f centre = SingularityLensProjection.centerInViewSpace(singularity.pose, 0.0F,
                event.getModelViewMatrix());
        // Two pixels of margin keep the lens edge inside the redrawn region.
        SingularityLensProjection.ScreenBounds bounds = SingularityLensProjection.screenBounds(centre,
                singularity.radius, event.getProjectionMatrix(), target.width, target.height)
                .expand(2, target.width, target.height);
        // An empty rectangle, such as a lens entirely off screen, draws nothing.
        if (bounds.isEmpty()) return;
        int right = bounds.x() + bounds.width();
        int top = bounds.y() + bounds.height();
        // The shader reads the scene while drawing into it, so the region is copied out first.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.frameBufferId);
        // Source and destination rectangles are identical, so scene holds the same pixels at the
        // same coordinates; only this rectangle is refreshed, and the rest of scene may hold older
        // frames.
        GlStateManager._glBlitFrameBuffer(bounds.x(), bounds.y(), right, top, bounds.x(), bounds.y(), right, top,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Drawing returns to the main target, and the true argument also sets its viewport.
        target.bindWrite(true);
        shader.setSampler("SceneColor", scene.getColorTextureId());
        // safeGetUniform tolerates uniform names the shader does not declare, so an absent uniform
        // is skipped rather than failing.
        shader.safeGetUniform("SceneSize").set((float) target.width, (float) target.height);
        shader.safeGetUniform("LensProjection").set(event.getProjectionMatrix());
        shader.safeGetUniform("Centre").set(centre);
        shader.safeGetUniform("Radius").set(singularity.radius);
        shader.safeGetUniform("Mass").set(singularity.mass);
        shader.safeGetUniform("Time").set(singularity.timeTicks);
        shader.safeGetUniform("Warm").set(singularity.warm ? 1.0F : 0.0F);
        RenderSystem.setShader(() -> shader);
        // Pixel bounds become clip-space corners: x 0 and the full width give -1 and 1.
        float left = 2.0F * bounds.x() / target.width - 1.0F;
        float bottom = 2.0F * bounds.y() / target.height - 1.0F;
        float clipRight = 2.0F * right / target.width - 1.0F;
        float clipTop = 2.0F * top / target.height - 1.0F;
        // The positions are already in clip space, matching the POSITION format the shader is
        // loaded with in OmniShaders.
        BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        quad.addVertex(left, bottom, 0.0F);
        quad.addVertex(clipRight, bottom, 0.0F);
        quad.addVertex(clipRight, clipTop, 0.0F);
        quad.addVertex(left, clipTop, 0.0F);
        BufferUploader.drawWithShader(quad.buildOrThrow());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PENDING.clear();
        // The next lens after rejoining allocates a fresh scene copy.
        release();
    }

    private static void release() {
        // Does nothing when scene is already null.
        if (scene != null) {
            scene.destroyBuffers();
            scene = null;
        }
    }
}
